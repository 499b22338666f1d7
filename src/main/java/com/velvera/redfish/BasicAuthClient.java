/*
 * Sends Redfish GET and PATCH requests over one shared HttpClient. Each request carries a
 * basic-auth header built from the config when the request is made. Every send stores its reply in
 * response, which getResponseString reads, so an instance only ever holds the last reply. Sends
 * overlapping on one instance overwrite each other's result.
 */
package com.velvera.redfish;

import com.velvera.ipmi.IPMIInterfaceConfig;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;

/**
 * HTTPS client for a BMC's Redfish service, with basic auth from the interface config. BMCs use
 * self-signed certificates made for no particular host name, so every certificate is accepted.
 */
public class BasicAuthClient {
    /**
     * One client for all instances, built when the class loads. The IllegalStateException from
     * createClient would surface as ExceptionInInitializerError on first use of the class.
     */
    private static final HttpClient CLIENT = createClient();

    private final IPMIInterfaceConfig config;
    /** The last response, or null before the first request. */
    HttpResponse<String> response;

    public BasicAuthClient(IPMIInterfaceConfig config) {
        this.config = config;
    }

    private static HttpClient createClient() {
        // Read once when the JDK's HTTP client classes load, so it must be set before the first client.
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            // Uses HTTP/1.1 only. Connecting is limited to 3 seconds here, while request() gives
            // each whole request 60 seconds.
            return HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(3)).build();
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception because a static initializer cannot throw it.
            throw new IllegalStateException(e);
        }
    }

    /** A request to url with the basic-auth header. */
    HttpRequest.Builder request(String url) {
        // The user name and password are read on every call, so a changed config applies to the
        // next request. They are joined as "user:password" and Base64-encoded from UTF-8.
        String user = config.getUserName() + ":" + config.getPassword();
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }

    /** Sends the request, keeps the response and returns its status code. */
    int send(HttpRequest.Builder request) throws IOException, InterruptedException {
        // The body is read fully as a String. Any status code, including 4xx and 5xx, returns
        // normally; only transport failures throw IOException.
        response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode();
    }

    public int send_https_get(String url) throws IOException, InterruptedException {
        return send(request(url).GET());
    }

    /** GET that tries up to n times while the BMC cannot be reached. */
    public int send_https_get(String url, int n) throws IOException, InterruptedException {
        // Attempts count from 1, so n of 1 or less means a single try. Only IOException is
        // retried, at once and with no pause. Each try can still wait for the 3-second connect
        // limit. For n=3, failures on tries 1 and 2 lead to another try, and the third failure is
        // rethrown. InterruptedException is never retried.
        for (int i = 1; ; i++) {
            try {
                return send_https_get(url);
            } catch (IOException e) {
                if (i >= n) {
                    throw e;
                }
            }
        }
    }

    public int send_https_patch(String url, String jsonBody) throws IOException, InterruptedException {
        // Sends the JSON string as is. Nothing here checks that it is valid JSON.
        return send(request(url).header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody)));
    }

    /** Body of the last response ("" before any). */
    public String getResponseString() {
        return response == null ? "" : response.body();
    }
}
