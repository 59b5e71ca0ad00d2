package com.privanor;

import com.privanor.config.PrivanorConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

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
            pointAt(URA_URL);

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

    /** Loading this class starts both, so a test that needs them calls this first. */
    public static void start() {}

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

    /** Runs call with the settings pointed at a server of the test's own, then points them back at the stand-in. */
    public static <T> T against(HttpHandler handler, Callable<T> call) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        try {
            pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            return call.call();
        } finally {
            pointAt(URA_URL);
            server.stop(0);
        }
    }

    /** Saves the settings with url as the server's and the test credentials. */
    private static void pointAt(String url) throws IOException {
        PrivanorConfig.getInstance().save(url, "1000000000", "TCS-TEST-1", "1");
    }

    /** An invoice of two lines, the first with a discount, the second exempt. */
    public static final String INVOICE = "{\"sellerDetails\":{\"tin\":\"1000000000\",\"legalName\":\"Acme Ltd\","
            + "\"businessName\":\"Acme\",\"emailAddress\":\"sales@acme.ug\",\"referenceNo\":\"INV-1\"},"
            + "\"basicInformation\":{\"operator\":\"jane\",\"invoiceDate\":\"2026-12-12 10:00:00\","
            + "\"invoiceIndustryCode\":\"101\",\"currency\":\"UGX\",\"invoiceType\":\"1\",\"invoiceKind\":\"1\"},"
            + "\"buyerDetails\":{\"buyerType\":\"1\",\"buyerLegalName\":\"John Doe\"},\"goodsDetails\":["
            + "{\"item\":\"Sugar\",\"itemCode\":\"SUG\",\"qty\":\"2\",\"unitOfMeasure\":\"101\",\"unitPrice\":\"5900\","
            + "\"taxRate\":\"0.18\",\"discountFlag\":\"1\",\"discountTotal\":\"-1180\",\"deemedFlag\":\"2\",\"goodsCategoryId\":\"1\"},"
            + "{\"item\":\"Salt\",\"itemCode\":\"SAL\",\"qty\":\"3\",\"unitOfMeasure\":\"101\",\"unitPrice\":\"1000\","
            + "\"taxRate\":\"-\",\"discountFlag\":\"2\",\"deemedFlag\":\"2\",\"goodsCategoryId\":\"2\"}]}";

    /** Uploads INVOICE through T109 and returns the invoiceNo it was given. */
    public static String uploadInvoice() throws Exception {
        return call("T109", INVOICE).path("basicInformation").path("invoiceNo").asText();
    }

    /** A credit note of two lines on the invoice invoiceNo. */
    public static String creditNote(String invoiceNo) {
        return "{\"sellerDetails\":{\"tin\":\"1000000000\",\"legalName\":\"Acme Ltd\",\"businessName\":\"Acme\"},"
                + "\"basicInformation\":{\"invoiceNumber\":\"CN-1\",\"invoiceType\":\"1\",\"currency\":\"UGX\"},"
                + "\"buyerDetails\":{\"buyerLegalName\":\"John Doe\",\"buyerAddress\":\"Kampala\"},"
                + "\"creditNoteInfo\":{\"oriInvoiceNo\":\"" + invoiceNo + "\",\"reasonCode\":\"102\"},\"goodsDetails\":["
                + "{\"item\":\"Sugar\",\"itemCode\":\"SUG\",\"qty\":-1,\"unitPrice\":5900,\"taxRate\":\"0.18\"},"
                + "{\"item\":\"Salt\",\"itemCode\":\"SAL\",\"qty\":-2,\"unitPrice\":1000,\"taxRate\":\"-\"}]}";
    }
}
