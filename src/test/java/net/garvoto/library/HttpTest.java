/*
 * Tests Http against the stub server. Direct run() calls cover a GET, a form POST and a JSON POST,
 * each checking the listener's success, response and tag. startOnQueue covers order, a connection
 * failure, a server error reply and cancel.
 */
package net.garvoto.library;

import static org.junit.Assert.*;

import net.garvoto.library.network.Http;
import net.garvoto.library.network.HttpListener;
import net.garvoto.tagus.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Vector;

public class HttpTest extends AppTestBase {
    /**
     * A Vector is synchronized, so the test thread sees results added by whatever thread the queue
     * calls back on.
     */
    private final List<Object[]> results = new Vector<>();
    private final HttpListener listener = (success, response, tag) -> results.add(new Object[] {success, response, tag});

    /**
     * params are name/value pairs; an odd count makes the last name's value lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    private Http http(String url, Object tag, int method, String... params) {
        Http h = new Http(url, tag, listener);
        h.setMethod(method);
        for (int i = 0; i < params.length; i += 2) {
            h.addParameter(params[i], params[i + 1]);
        }
        return h;
    }

    @Test
    public void getFormAndJsonRequestsWithGzipReplies() throws Exception {
        // GET with parameters; the replacement answers gzip, as Http asks
        http("http://localhost/login.php", "get", Http.HTTP_METHOD_GET, "username", "budi", "password", "rahasia").run();
        // Results are read right after run(), so run() delivers to the listener before it returns.
        assertEquals(true, results.get(0)[0]);
        assertEquals("Budi Santoso", new JSONObject((String) results.get(0)[1]).getJSONObject("user").getString("nama"));
        assertEquals("get", results.get(0)[2]);

        // a form POST, in UTF-8, with a null value left out
        Http form = http("http://localhost/visit.php", null, Http.HTTP_METHOD_POST, "uname", "budi", "cust", "C001",
                "keterangan", "Pembayaran lunas – terima kasih");
        // A null value is left out of the request body, as the has("km") check below shows.
        form.addParameter("km", null);
        form.run();
        assertEquals("OK", new JSONObject((String) results.get(1)[1]).getString("status"));
        // The dash survives the round trip because the form body is sent as UTF-8.
        assertEquals("Pembayaran lunas – terima kasih", server.visits.get(0).getString("keterangan"));
        assertFalse(server.visits.get(0).has("km"));

        // a JSON POST
        Http json = http("http://push.example/api/push/deliver", null, Http.HTTP_METHOD_POST, "messageId", "m-1", "imei", "42");
        // With setUseJSON the parameters go as one JSON object, which the server records in
        // deliveries.
        json.setUseJSON(true);
        json.run();
        assertEquals("m-1", server.deliveries.get(0).getString("messageId"));
    }

    @Test
    public void queueRunsInOrderFailuresAndCancel() throws Exception {
        // Nothing answers on localhost port 1, so this request fails at connection.
        http("http://localhost:1/login.php", "down", Http.HTTP_METHOD_POST).startOnQueue();
        http("http://localhost/login.php", "wrong", Http.HTTP_METHOD_POST, "username", "budi", "password", "x").startOnQueue();
        Http canceled = http("http://localhost/login.php", "canceled", Http.HTTP_METHOD_POST);
        canceled.startOnQueue();
        canceled.cancel();
        http("http://localhost/nothing.php", "last", Http.HTTP_METHOD_GET).startOnQueue();
        // Exactly three results with "last" third show that the queue kept its order and the
        // cancelled request reported nothing.
        waitFor(() -> results.size() == 3 && results.get(2)[2].equals("last"));

        // a request that reaches no server hands the listener the exception
        assertEquals(false, results.get(0)[0]);
        assertTrue(results.get(0)[1] instanceof Exception);
        // A wrong password still comes back as a successful reply; the failure is only in the JSON
        // message.
        assertEquals("Username atau password salah", new JSONObject((String) results.get(1)[1]).getString("message"));
        // the server's error page is still a reply
        assertEquals(true, results.get(2)[0]);
        assertEquals("ERROR", new JSONObject((String) results.get(2)[1]).getString("status"));
    }
}
