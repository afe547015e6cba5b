/*
 * Runs HttpRequestTask against a local JDK HttpServer and checks both the posted form and the
 * Bundle handed back to a main-looper Handler. setUp starts the server on a free port and records
 * each request's Content-Type plus its path and body. The server answers with whatever the reply
 * field holds. setUp also seeds the session fields that AppUtils.buildRequestJson copies into the
 * request, and points the API base URL at the server. request() sets the reply, starts the task,
 * then pumps the main looper until the handler has run.
 */
package app.chart2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.sun.net.httpserver.HttpServer;

import app.model.ServerUrls;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A request posted through HttpRequestTask and AppUtils.postForm, and its reply handed to the caller. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    private HttpServer server;
    private String reply;
    private String contentType;
    private final List<String> posted = new ArrayList<>();
    private final List<Bundle> delivered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the base URL
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Kept as "path?body" so one string carries both; the test splits it at the first '?'.
            posted.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body and 0 would mean chunked, so an empty
            // reply is sent as -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        SharedData sharedData = SharedData.getInstance();
        sharedData.persistence.sessionId = "s-1";
        sharedData.persistence.sessionPassword = "pw-1";
        sharedData.persistence.customerId = "c-1";
        // ServerUrls.listChartsUrl then resolves to /listCharts/index.php on this server, as the
        // first test asserts.
        AppUtils.setApiTargetUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Bundle request(String replyBody) {
        reply = replyBody;
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> params = new HashMap<>();
        params.put("request_json", AppUtils.buildRequestJson("listCharts").toString());
        // Collects each delivered message's data Bundle; this Handler runs on the main looper,
        // which Robolectric advances only when idled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> delivered.add(msg.getData()));
        // The 20 is echoed back as the httpRequest value in the delivered Bundle, letting the
        // caller tell replies apart.
        new HttpRequestTask(context, params, 20, handler, false, null).execute(ServerUrls.listChartsUrl);
        // The request runs off the main thread, so the loop idles the main looper and sleeps 10 ms
        // up to 500 times, about five seconds, stopping once a Bundle has arrived.
        for (int i = 0; i < 500 && delivered.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        // Exactly one delivery per request; a timeout leaves the list empty and fails here.
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    @Test
    public void requestReachesServerAndReplyReachesHandler() throws Exception {
        Bundle data = request("{\"status\":0,\"value\":{\"count\":0}}");

        assertEquals(1, posted.size());
        // A limit of 2 keeps any '?' inside the body in the second part.
        String[] pathAndBody = posted.get(0).split("\\?", 2);
        assertEquals("/listCharts/index.php", pathAndBody[0]);
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        assertTrue(pathAndBody[1].startsWith("request_json="));
        // The body is form-encoded, so the JSON after the request_json= prefix is URL-decoded
        // before parsing.
        JSONObject sent = new JSONObject(URLDecoder.decode(pathAndBody[1].substring("request_json=".length()), "UTF-8"));
        assertEquals("listCharts", sent.getString("request"));
        assertEquals("s-1", sent.getString("session_id"));
        assertEquals("pw-1", sent.getString("session_password"));
        assertEquals("c-1", sent.getString("customer_id"));
        assertEquals("android", sent.getString("client_type_id"));
        assertTrue(sent.has("user_domain"));

        assertEquals(20, data.getInt("httpRequest"));
        assertEquals(0, new JSONObject(data.getString("httpResponse")).getInt("status"));
        // TPParams carries the posted parameters back to the caller along with the reply.
        assertTrue(data.getString("TPParams").contains("request_json"));
    }

    @Test
    public void emptyReplyReachesHandlerAsEmpty() {
        Bundle data = request("");
        assertEquals(1, posted.size());
        // An empty reply reaches the handler as an empty string, not as null.
        assertEquals("", data.getString("httpResponse"));
    }
}
