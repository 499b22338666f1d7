package com.velvera.redfish;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvera.ipmi.IPMIInterfaceConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Redfish GET and PATCH that keep the last reply; a successful GET's top-level properties are kept as text. */
public class RedfishHttpUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HashMap<String, String> entry = new HashMap<>();
    /**
     * Empty until the first request. Each GET or PATCH replaces it with that reply's body.
     */
    private String response = "";

    /** The address as a URL host: an IPv6 address goes in brackets. */
    public static String getUrlIP(String ip) {
        // Brackets any address that contains a colon and is not already bracketed. IPv4 addresses
        // and host names pass through unchanged, and null stays null.
        return ip != null && ip.contains(":") && !ip.startsWith("[") ? "[" + ip + "]" : ip;
    }

    public int sendRedfishGet(IPMIInterfaceConfig config, String url) throws IOException, InterruptedException {
        BasicAuthClient client = new BasicAuthClient(config);
        int code = client.send_https_get(url);
        response = client.getResponseString();
        // Cleared before the status check, so no entries from an earlier GET survive a failed one.
        entry.clear();
        // Only 200 to 206 have their body parsed. If readTree throws on a body that is not JSON,
        // the map stays empty while the response text is kept.
        if (code >= 200 && code <= 206) {
            for (Map.Entry<String, JsonNode> e : MAPPER.readTree(response).properties()) {
                JsonNode v = e.getValue();
                // A JSON null is stored as a null value, so containsKey is true while get returns
                // null. A number such as 5 becomes "5".
                entry.put(e.getKey(), v.isNull() ? null : v.isValueNode() ? v.asText() : v.toString());
            }
        }
        return code;
    }

    public int sendRedfishPatch(IPMIInterfaceConfig config, String url, String body) throws IOException, InterruptedException {
        BasicAuthClient client = new BasicAuthClient(config);
        int code = client.send_https_patch(url, body);
        response = client.getResponseString();
        return code;
    }

    /** Top-level properties of the last successful GET: values as text, objects and arrays as JSON. */
    public HashMap<String, String> getEntry() {
        // Returns the live map, which the next GET clears and fills again.
        return entry;
    }

    public String getRedfishResponse() {
        return response;
    }
}
