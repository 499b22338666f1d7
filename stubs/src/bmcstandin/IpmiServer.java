// Part of the stand-in BMC (a device: not rebuilt, a plain stand-in used by runs and tests only).
// IPMI v1.5 over LAN on UDP 623 of the stand-in's address: RMCP/session framing and the session
// commands (straight password authentication); every other request goes to IpmiCommands.
package bmcstandin;

import com.velvera.ipmi.IPMIInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IpmiServer {
    private static final int AUTH_PASSWORD = 4;
    private static final byte[] INVALID = {(byte) 0xCC};

    private final BmcState state;
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket socket;

    /** Pending after Get Session Challenge, active after Activate Session. */
    private static class Session {
        String user;
        byte[] challenge = new byte[16];
        byte[] authCode;
        boolean active;
        int limit, max, privilege, inSeq, outSeq;
    }

    public IpmiServer(BmcState state) {
        this.state = state;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(state.ip, IPMIInterface.PORT));
        new Thread(this::serve, "IPMI " + state.ip).start();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] out = answer(Arrays.copyOf(buf, in.getLength()));
                if (out != null) {
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** The reply packet to one request, or null to drop it (not IPMI v1.5, unknown session, wrong auth code). */
    private byte[] answer(byte[] p) {
        int m = IPMIInterface.messageAt(p, p.length);
        if (m < 0) {
            return null;
        }
        int auth = p[4], id = intAt(p, 9);
        byte[] code = auth == 0 ? null : Arrays.copyOfRange(p, 13, 29);
        int netFn = (p[m + 1] & 0xFF) >> 2, cmd = p[m + 5] & 0xFF;
        byte[] data = Arrays.copyOfRange(p, m + 6, m + (p[m - 1] & 0xFF) - 1);
        Session s = sessions.get(id);
        int outSeq = 0;
        byte[] reply;
        if (netFn == 6 && cmd == 0x38) {
            reply = authCapabilities(data);
        } else if (netFn == 6 && cmd == 0x39) {
            reply = challenge(data);
        } else if (id == 0) {
            reply = netFn == 6 && cmd == 0x37 ? IpmiCommands.handle(state, 0, netFn, cmd, data) : new byte[] {(byte) 0xD4};
        } else if (s == null || auth != AUTH_PASSWORD) {
            return null;
        } else if (!s.active) {
            if (netFn != 6 || cmd != 0x3A) {
                return null;
            }
            reply = activate(id, s, code, data);
        } else {
            if (!Arrays.equals(code, s.authCode)) {
                return null;
            }
            // The sequence number in the packet is never compared with inSeq, so repeated or
            // out-of-order packets are still served; an IPMI v1.5 BMC drops packets that fall
            // outside its sequence window.
            outSeq = s.outSeq++;
            reply = inSession(s, netFn, cmd, data);
        }
        // reply: addresses swapped, netFn + 1, requester's LUN and sequence kept
        return IPMIInterface.packet(auth, outSeq, id, code, p[m + 3], ((netFn | 1) << 2) | (p[m + 4] & 3), p[m],
                (p[m + 4] & 0xFC) | (p[m + 1] & 3), cmd, reply);
    }

    /** Channel bit 7 (IPMI v2 data wanted) is answered the v1.5 way: straight password only. */
    private byte[] authCapabilities(byte[] d) {
        int channel = d[0] & 0x0F;
        if (channel != 0x0E && channel != 1) {
            return INVALID;
        }
        return new byte[] {0, 1, 1 << AUTH_PASSWORD, 0x04, 0, 0, 0, 0, 0};
    }

    private byte[] challenge(byte[] d) {
        if (d[0] != AUTH_PASSWORD) {
            return INVALID;
        }
        Session s = new Session();
        s.user = text(d, 1);
        random.nextBytes(s.challenge);
        int id;
        do {
            id = random.nextInt();
        } while (id == 0 || sessions.containsKey(id));
        sessions.put(id, s);
        return buffer(21).put((byte) 0).putInt(id).put(s.challenge).array();
    }

    /** The header's auth code carries the password; a wrong one or a privilege above the user's limit gets 0x86. */
    private byte[] activate(int id, Session s, byte[] code, byte[] d) {
        int max = d[1] & 0x0F;
        boolean challenged = d[0] == AUTH_PASSWORD && Arrays.equals(Arrays.copyOfRange(d, 2, 18), s.challenge);
        int limit = challenged ? state.privilegeOf(s.user, text(code, 0)) : 0;
        if (limit == 0 || max > limit || max == 0) {
            sessions.remove(id);
            return new byte[] {(byte) 0x86};
        }
        s.active = true;
        s.authCode = code;
        s.limit = limit;
        s.max = max;
        s.privilege = Math.min(2, max);
        s.outSeq = intAt(d, 18);
        s.inSeq = random.nextInt(1 << 30) + 1;
        return buffer(11).put((byte) 0).put((byte) AUTH_PASSWORD).putInt(id).putInt(s.inSeq).put((byte) max).array();
    }

    private byte[] inSession(Session s, int netFn, int cmd, byte[] d) {
        if (netFn == 6 && cmd == 0x3B) {
            int wanted = d[0] & 0x0F;
            if (wanted > s.max) {
                return new byte[] {(byte) 0x81};
            }
            s.privilege = wanted == 0 ? s.privilege : wanted;
            return new byte[] {0, (byte) s.privilege};
        }
        if (netFn == 6 && cmd == 0x3C) {
            return new byte[] {sessions.remove(intAt(d, 0)) == null ? (byte) 0x87 : 0};
        }
        return IpmiCommands.handle(state, s.privilege, netFn, cmd, d);
    }

    private static String text(byte[] b, int from) {
        int end = from;
        while (end < from + 16 && b[end] != 0) {
            end++;
        }
        return new String(b, from, end - from, StandardCharsets.UTF_8);
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int intAt(byte[] b, int offset) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }
}
