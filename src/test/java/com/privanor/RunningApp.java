package com.privanor;

import com.privanor.config.PrivanorConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The app as web.xml maps it, in an embedded Jetty, pointed through the settings at the URA
 * stand-in of stubs/, which it starts; both run once for the whole test JVM.
 */
public final class RunningApp {

    public static final ObjectMapper JSON = new ObjectMapper();
    public static final String URA_URL;
    private static final String BASE;
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();

    static {
        try {
            Process stub = new ProcessBuilder("python3", "stubs/ura_server.py", "0")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            String banner = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            URA_URL = banner.substring(banner.indexOf("http://")) + "efristcs/ws/tcsapp/getInformation";
            PrivanorConfig.getInstance().save(URA_URL, "1000000000", "TCS-TEST-1", "1");

            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext app = new WebAppContext("src/main/webapp", "/");
            app.setParentLoaderPriority(true);
            server.setHandler(app);
            server.start();
            BASE = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private RunningApp() {}

    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpRequest.Builder to(String path) {
        return HttpRequest.newBuilder(URI.create(BASE + path));
    }

    public static HttpResponse<String> post(String path, String json) throws Exception {
        return send(to(path).POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** POSTs to /api/{call}, expects 200 and returns the reply's decoded content. */
    public static JsonNode call(String call, String json) throws Exception {
        HttpResponse<String> response = post("/api/" + call, json);
        if (response.statusCode() != 200) {
            throw new AssertionError(call + " answered " + response.statusCode() + ": " + response.body());
        }
        JsonNode reply = JSON.readTree(response.body());
        if (!"00".equals(reply.path("returnStateInfo").path("returnCode").asText())) {
            throw new AssertionError(call + " failed: " + reply);
        }
        JsonNode content = reply.get("content");
        return content.isTextual() ? JSON.readTree(content.asText()) : content;
    }
}
