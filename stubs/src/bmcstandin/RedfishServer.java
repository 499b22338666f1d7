// Part of the stand-in BMC (a device: not rebuilt, a plain stand-in used by runs and tests only).
// Its Redfish service: HTTPS on port 443 of the stand-in's address with a self-signed certificate,
// basic auth, and the resources the program reads and sets, backed by the shared BmcState.
package bmcstandin;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velvera.redfish.RedfishFlash;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedfishServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String ROOT = "/redfish/v1", SYSTEM = ROOT + "/Systems/1", MANAGER = ROOT + "/Managers/1",
            FAN = MANAGER + "/Oem/Velvera/FanMode", OEM_NTP = MANAGER + "/Oem/Velvera/NTP", MANAGER_NTP = MANAGER + "/NTP",
            PROTOCOL = MANAGER + "/NetworkProtocol", UPDATE = ROOT + "/UpdateService", UPLOAD = UPDATE + "/upload",
            TASKS = ROOT + "/TaskService/Tasks/";
    /** Redfish names of the fan modes; the index is the fan.mode code. */
    private static final String[] FAN_MODES = {"Standard", "FullSpeed", "Optimal", "PUE2", "HeavyIO", "PUE3", "LiquidCooling", "Smart"};
    private static SSLContext ssl;

    private final BmcState st;
    private final Map<String, ObjectNode> tasks = new ConcurrentHashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    /** A request the service refuses: HTTP status, Redfish message id and text. */
    private static class Refusal extends RuntimeException {
        final int status;
        final String id;

        Refusal(int status, String id, String message) {
            super(message);
            this.status = status;
            this.id = id;
        }
    }

    public RedfishServer(BmcState st) {
        this.st = st;
    }

    public void start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(st.ip, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** One self-signed key per JVM, made with the JDK's keytool. */
    private static synchronized SSLContext sslContext() throws IOException {
        if (ssl == null) {
            Path dir = Files.createTempDirectory("bmc-standin");
            File file = dir.resolve("keystore.p12").toFile();
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            try {
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "bmc", "-keyalg", "EC", "-groupname", "secp256r1",
                        "-dname", "CN=BMC stand-in", "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.getPath(),
                        "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes());
                if (p.waitFor() != 0) {
                    throw new IOException("keytool failed: " + out);
                }
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    ks.load(in, "standin".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, "standin".toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), null, null);
                ssl = context;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                file.delete();
                dir.toFile().delete();
            }
        }
        return ssl;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonNode reply;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
            String method = ex.getRequestMethod();
            int privilege = privilege(ex.getRequestHeaders().getFirst("Authorization"));
            // Every path here needs Basic credentials, the service root included, and no
            // X-Auth-Token sessions are offered; a Redfish service answers GET on the service root
            // without authentication and also supports session login.
            if (privilege == 0) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Redfish\"");
                throw new Refusal(401, "Base.1.12.NoValidSession", "Wrong user name or password");
            }
            if (method.equals("POST") && path.equals(UPLOAD)) {
                String task = upload(ex);
                ex.getResponseHeaders().set("Location", task);
                status = 202;
                reply = tasks.get(task);
            } else {
                ObjectNode resource = resource(path);
                if (method.equals("PATCH")) {
                    Map<String, String> changes = changes(path, resource, MAPPER.readTree(ex.getRequestBody()));
                    synchronized (st) {
                        changes.forEach(st::set);
                    }
                    resource = resource(path);
                } else if (!method.equals("GET")) {
                    throw new Refusal(405, "Base.1.12.OperationNotAllowed", method + " is not allowed on " + path);
                }
                reply = resource;
            }
        } catch (Refusal r) {
            status = r.status;
            reply = error(r.id, r.getMessage());
        } catch (JacksonException e) {
            status = 400;
            reply = error("Base.1.12.MalformedJSON", e.getOriginalMessage());
        } catch (Exception e) {
            status = 500;
            reply = error("Base.1.12.InternalError", String.valueOf(e));
        }
        byte[] bytes;
        synchronized (reply) {
            bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private int privilege(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return 0;
        }
        try {
            String[] user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return user.length == 2 ? st.privilegeOf(user[0], user[1]) : 0;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private static ObjectNode error(String id, String message) {
        ObjectNode e = MAPPER.createObjectNode();
        ObjectNode error = e.putObject("error").put("code", id).put("message", message);
        error.putArray("@Message.ExtendedInfo").addObject().put("MessageId", id).put("Message", message);
        return e;
    }

    /** The resource at the path as the state now stands. */
    private ObjectNode resource(String path) {
        ObjectNode r = MAPPER.createObjectNode().put("@odata.id", path);
        String ntp = st.get("ntp.location");
        String offset = st.get("ntp.offset");
        switch (path) {
        case ROOT:
            return r.put("@odata.type", "#ServiceRoot.v1_5_0.ServiceRoot").put("RedfishVersion", st.get("redfish.version"));
        case SYSTEM:
            return r.put("@odata.type", "#ComputerSystem.v1_10_0.ComputerSystem").put("Id", "1")
                    .put("IndicatorLED", st.getBool("uid") ? "Blinking" : "Off");
        case MANAGER:
            r.put("@odata.type", st.get("manager.type")).put("Id", "1").put("Model", st.get("manager.model"))
                    .put("DateTime", OffsetDateTime.now(ZoneOffset.of(offset)).truncatedTo(ChronoUnit.SECONDS)
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")))
                    .put("DateTimeLocalOffset", offset.substring(0, 3) + ":" + offset.substring(3));
            if (st.getBool("timeZoneName")) {
                r.put("TimeZoneName", st.get("ntp.zone"));
            }
            if (st.getBool("autoDst")) {
                r.put("AutoDSTEnabled", st.getBool("ntp.autoDst"));
            }
            return r;
        case FAN:
            int capability = st.getInt("fan.capability");
            int mode = st.getInt("fan.mode");
            r.put("@odata.type", "#FanMode.v1_0_0.FanMode").put("Mode", mode >= 0 && mode < FAN_MODES.length ? FAN_MODES[mode] : "");
            ArrayNode allowed = r.putArray("Mode@Redfish.AllowableValues");
            for (int i = 0; i < FAN_MODES.length; i++) {
                if ((capability & 1 << i) != 0) {
                    allowed.add(FAN_MODES[i]);
                }
            }
            return r;
        case OEM_NTP:
        case MANAGER_NTP:
            if (path.equals(MANAGER_NTP) && ntp.equals("protocol")) {
                return r.put("@odata.type", "#NTP.v1_0_1.NTP");   // no NTP properties: NetworkProtocol carries them
            }
            if (!ntp.equals(path.equals(OEM_NTP) ? "oem" : "manager")) {
                break;
            }
            return r.put("@odata.type", "#NTP.v1_0_1.NTP").put("NTPEnable", st.getBool("ntp.enabled"))
                    .put("PrimaryNTPServer", st.get("ntp.primary")).put("SecondaryNTPServer", st.get("ntp.secondary"))
                    .put("DaylightSavingTime", st.getBool("ntp.dst"));
        case PROTOCOL:
            ObjectNode n = r.put("@odata.type", "#ManagerNetworkProtocol.v1_5_0.ManagerNetworkProtocol").putObject("NTP");
            n.put("ProtocolEnabled", st.getBool("ntp.enabled")).putArray("NTPServers")
                    .add(st.get("ntp.primary")).add(st.get("ntp.secondary")).add(st.get("ntp.tertiary"));
            return r;
        case UPDATE:
            return r.put("@odata.type", "#UpdateService.v1_8_0.UpdateService").put("MultipartHttpPushUri", UPLOAD);
        default:
            if (tasks.containsKey(path)) {
                return tasks.get(path);
            }
        }
        throw new Refusal(404, "Base.1.12.ResourceMissingAtURI", "No resource at " + path);
    }

    /** The state changes a PATCH asks for; throws on anything this resource does not take. */
    private Map<String, String> changes(String path, ObjectNode resource, JsonNode body) {
        Map<String, String> c = new LinkedHashMap<>();
        String kind = path.equals(MANAGER_NTP) ? OEM_NTP : path;
        for (Map.Entry<String, JsonNode> e : body.properties()) {
            String name = e.getKey();
            JsonNode v = e.getValue();
            if (!resource.has(name)) {
                throw new Refusal(400, "Base.1.12.PropertyValueConflict", "The property " + name + " is not supported here");
            }
            switch (kind + "#" + name) {
            case SYSTEM + "#IndicatorLED":
                // Both Lit and Blinking only turn the UID on, and the system resource then always
                // reports Blinking, so a PATCH of Lit reads back as Blinking; a real service
                // reports the value that was written.
                c.put("uid", valueOf(v, "Off", "Lit", "Blinking") == 0 ? "off" : "on");
                break;
            case MANAGER + "#DateTimeLocalOffset":
                c.put("ntp.offset", offset(text(v, name)));
                break;
            case MANAGER + "#TimeZoneName":
                try {
                    ZoneId zone = ZoneId.of(text(v, name));
                    c.put("ntp.zone", zone.getId());
                    c.put("ntp.offset", offset(zone.getRules().getOffset(Instant.now()).getId()));
                } catch (RuntimeException x) {
                    throw new Refusal(400, "Base.1.12.PropertyValueNotInList", "Unknown time zone " + v);
                }
                break;
            case MANAGER + "#AutoDSTEnabled":
                c.put("ntp.autoDst", bool(v, name));
                break;
            case FAN + "#Mode":
                String[] allowed = MAPPER.convertValue(resource.path("Mode@Redfish.AllowableValues"), String[].class);
                c.put("fan.mode", String.valueOf(Arrays.asList(FAN_MODES).indexOf(allowed[valueOf(v, allowed)])));
                break;
            case OEM_NTP + "#NTPEnable":
                c.put("ntp.enabled", bool(v, name));
                break;
            case OEM_NTP + "#PrimaryNTPServer":
                c.put("ntp.primary", text(v, name));
                break;
            case OEM_NTP + "#SecondaryNTPServer":
                c.put("ntp.secondary", text(v, name));
                break;
            case OEM_NTP + "#DaylightSavingTime":
                c.put("ntp.dst", bool(v, name));
                break;
            case PROTOCOL + "#NTP":
                if (v.has("ProtocolEnabled")) {
                    c.put("ntp.enabled", bool(v.get("ProtocolEnabled"), "ProtocolEnabled"));
                }
                JsonNode servers = v.path("NTPServers");
                for (int i = 0; i < servers.size() && i < 3; i++) {
                    c.put(new String[] {"ntp.primary", "ntp.secondary", "ntp.tertiary"}[i], text(servers.get(i), "NTPServers"));
                }
                break;
            default:
                throw new Refusal(400, "Base.1.12.PropertyNotWritable", "The property " + name + " is read-only");
            }
        }
        return c;
    }

    private static String text(JsonNode v, String name) {
        // The JSON type is not checked here: a number or object is taken as its text, and bool()
        // takes whatever asBoolean gives; a Redfish service refuses a value of the wrong type with
        // 400 PropertyValueTypeError.
        return v.isNull() ? "" : v.asText();
    }

    private static String bool(JsonNode v, String name) {
        return String.valueOf(v.asBoolean());
    }

    /** Index of the value among the allowed ones. */
    private static int valueOf(JsonNode v, String... allowed) {
        int i = Arrays.asList(allowed).indexOf(v.asText());
        if (!v.isTextual() || i < 0) {
            throw new Refusal(400, "Base.1.12.PropertyValueNotInList", v + " is not one of " + String.join(", ", allowed));
        }
        return i;
    }

    /** A "+hh:mm" offset in the state's "+0800" form. */
    private static String offset(String text) {
        if (!text.matches("[+-]\\d{2}:\\d{2}") && !text.equals("Z")) {
            throw new Refusal(400, "Base.1.12.PropertyValueFormatError", "Offsets are written as +hh:mm");
        }
        return text.equals("Z") ? "+0000" : text.replace(":", "");
    }

    /** Takes a multipart firmware upload for this board and starts its update task; returns the task's path. */
    private String upload(HttpExchange ex) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) {
            throw new Refusal(400, "Base.1.12.UnsupportedMediaType", "A multipart/form-data upload is expected");
        }
        Map<String, String> parts = new LinkedHashMap<>();
        // ISO-8859-1 keeps every byte of the image as one char.
        for (String part : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head >= 0 && name.find() && name.start() < head && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2));
            }
        }
        // Only the presence of UpdateParameters is checked; its contents, such as Targets, are
        // never read, while a real update service acts on them.
        if (!parts.containsKey("UpdateParameters") || !parts.containsKey("UpdateFile")) {
            throw new Refusal(400, "Base.1.12.ActionParameterMissing", "UpdateParameters and UpdateFile are both needed");
        }
        String[] image = RedfishFlash.header(parts.get("UpdateFile").getBytes(StandardCharsets.ISO_8859_1));
        if (image == null || !image[0].equals(st.get("board"))) {
            throw new Refusal(400, "Update.1.0.InvalidImage", image == null ? "Not a firmware image"
                    : "The image is made for " + image[0] + " boards; this board is " + st.get("board"));
        }
        String id = TASKS + (tasks.size() + 1);
        ObjectNode task = MAPPER.createObjectNode().put("@odata.id", id).put("@odata.type", "#Task.v1_4_3.Task")
                .put("Id", String.valueOf(tasks.size() + 1)).put("Name", "BMC firmware update").put("TaskState", "Running")
                .put("PercentComplete", 0);
        tasks.put(id, task);
        // The task jumps to Completed after one second with no progress in between, and the
        // firmware setting changes without the manager restarting; a real BMC flashes the image
        // and then reboots, and connections drop while it does.
        CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(() -> {
            st.set("firmware", image[1]);
            synchronized (task) {
                task.put("TaskState", "Completed").put("TaskStatus", "OK").put("PercentComplete", 100);
            }
        });
        return id;
    }
}
