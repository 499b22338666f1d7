// Replacement of the maker's IPMI library (not to be had): IPMI v1.5 over LAN (RMCP, UDP 623).
package com.velvera.ipmi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IPMIInterface {
    public static final int PORT = 623;
    static final int AUTH_NONE = 0, AUTH_PASSWORD = 4;
    private static final int TIMEOUT_MS = 1000;

    private final DatagramSocket socket;
    private int authType = AUTH_NONE, sessionSeq, sessionId, rqSeq;
    private byte[] authCode;
    private boolean active;

    private IPMIInterface(String ip) throws IPMIException {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new IPMIException(e.getMessage());
        }
        try {
            socket.connect(new InetSocketAddress(ip, PORT));
        } catch (IOException | IllegalArgumentException e) {
            socket.close();
            throw new IPMIException("cannot reach " + ip + ": " + e.getMessage());
        }
    }

    /** Sends one request in the open session; returns the reply's data after the completion code.
     *  A completion code other than 0 throws IPMIException carrying the IPMIMessage. */
    public synchronized byte[] sendCommand(int netFn, int cmd, byte... data) throws IPMIException {
        return exchange(netFn, cmd, data, 2);
    }

    /** One request outside any session (Get System GUID), to UDP 623 of ip. */
    public static byte[] sendSessionless(String ip, int netFn, int cmd, byte... data) throws IPMIException {
        IPMIInterface it = new IPMIInterface(ip);
        try {
            return it.exchange(netFn, cmd, data, 2);
        } finally {
            it.socket.close();
        }
    }

    /** Opens a session with straight password authentication at the config's privilege. */
    static IPMIInterface open(IPMIInterfaceConfig config) throws IPMIException {
        IPMIInterface it = new IPMIInterface(config.getIp());
        try {
            byte priv = config.getPrivilege();
            byte[] caps = it.exchange(6, 0x38, new byte[] {0x0E, priv}, 1);
            if ((caps[1] & (1 << AUTH_PASSWORD)) == 0) {
                throw new IPMIException("straight password authentication not offered");
            }
            byte[] challenge = it.exchange(6, 0x39, buffer(17).put((byte) AUTH_PASSWORD).put(pad16(config.getUserName())).array(), 1);
            it.authType = AUTH_PASSWORD;
            it.authCode = pad16(config.getPassword());
            it.sessionId = intAt(challenge, 0);
            byte[] request = buffer(22).put((byte) AUTH_PASSWORD).put(priv).put(challenge, 4, 16).putInt(1).array();
            byte[] session = it.exchange(6, 0x3A, request, 1);
            it.sessionId = intAt(session, 1);
            it.sessionSeq = intAt(session, 5);
            it.active = true;
            it.exchange(6, 0x3B, new byte[] {priv}, 1);
            return it;
        } catch (IPMIException | RuntimeException e) {
            it.socket.close();
            throw e;
        }
    }

    /** Sends Close Session and releases the socket. */
    synchronized boolean closeSession() {
        try {
            exchange(6, 0x3C, buffer(4).putInt(sessionId).array(), 2);
            return true;
        } catch (IPMIException e) {
            return false;
        } finally {
            socket.close();
        }
    }

    private byte[] exchange(int netFn, int cmd, byte[] data, int tries) throws IPMIException {
        rqSeq = (rqSeq + 1) & 0x3F;
        String problem = "no answer from " + socket.getInetAddress();
        for (int t = 0; t < tries; t++) {
            if (active && ++sessionSeq == 0) {
                sessionSeq++;
            }
            byte[] p = packet(authType, sessionSeq, sessionId, authCode, 0x20, netFn << 2, 0x81, rqSeq << 2, cmd, data);
            try {
                socket.send(new DatagramPacket(p, p.length));
                return receive(netFn, cmd);
            } catch (IOException e) {
                problem = e.toString();
            }
        }
        throw new IPMIException(problem);
    }

    /** Waits for the reply to the current request, skipping late replies to earlier ones. */
    private byte[] receive(int netFn, int cmd) throws IOException, IPMIException {
        byte[] buf = new byte[1024];
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket d = new DatagramPacket(buf, buf.length);
            socket.receive(d);
            int m = messageAt(buf, d.getLength());
            int len = m < 0 ? 0 : buf[m - 1] & 0xFF;
            if (len >= 8 && (buf[m + 1] & 0xFF) >> 2 == (netFn | 1) && (buf[m + 4] & 0xFF) >> 2 == rqSeq
                    && (buf[m + 5] & 0xFF) == cmd) {
                byte[] reply = Arrays.copyOfRange(buf, m + 7, m + len - 1);
                if (buf[m + 6] != 0) {
                    throw new IPMIException(new IPMIMessage(netFn, cmd, buf[m + 6], reply));
                }
                return reply;
            }
        }
    }

    /** RMCP header, v1.5 session header and one IPMI message with both checksums (requests and replies). */
    public static byte[] packet(int authType, int seq, int sessionId, byte[] authCode, int toAddr, int netFnLun,
                                int fromAddr, int seqLun, int cmd, byte[] data) {
        ByteBuffer b = buffer(37 + data.length);
        b.put(new byte[] {6, 0, (byte) 0xFF, 7}).put((byte) authType).putInt(seq).putInt(sessionId);
        if (authType != AUTH_NONE) {
            b.put(authCode);
        }
        int m = b.position() + 1;
        b.put((byte) (data.length + 7)).put((byte) toAddr).put((byte) netFnLun);
        b.put((byte) -sum(b.array(), m, 2));
        b.put((byte) fromAddr).put((byte) seqLun).put((byte) cmd).put(data);
        b.put((byte) -sum(b.array(), m + 3, b.position() - m - 3));
        return Arrays.copyOf(b.array(), b.position());
    }

    /** Offset of the IPMI message in an RMCP packet with a v1.5 session header; -1 if none or a checksum fails. */
    public static int messageAt(byte[] p, int n) {
        if (n < 14 || p[0] != 6 || p[3] != 7 || p[4] < 0 || p[4] > 5) {
            return -1;
        }
        int m = p[4] == AUTH_NONE ? 14 : 30;
        int len = m < n ? p[m - 1] & 0xFF : 0;
        return len >= 7 && m + len <= n && sum(p, m, 3) == 0 && sum(p, m + 3, len - 3) == 0 ? m : -1;
    }

    private static int sum(byte[] p, int from, int count) {
        int s = 0;
        for (int i = from; i < from + count; i++) {
            s += p[i];
        }
        return s & 0xFF;
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int intAt(byte[] b, int offset) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    private static byte[] pad16(String s) {
        return Arrays.copyOf((s == null ? "" : s).getBytes(StandardCharsets.UTF_8), 16);
    }
}
