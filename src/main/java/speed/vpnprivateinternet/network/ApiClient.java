/*
 * Sends form-encoded POST requests through one shared asynchronous HTTP client, building each URL
 * as a fixed host followed by a relative path such as "panel" or "connect". Headers added through
 * setVersion apply to every later request. Answers arrive only through the supplied handler.
 */
package speed.vpnprivateinternet.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.RequestParams;

import java.util.Random;

public class ApiClient {
    private static AsyncHttpClient client = createClient();
    public static String version = "undefined";

    private static AsyncHttpClient createClient() {
        AsyncHttpClient client = new AsyncHttpClient(true, 443, 443);
        client.setTimeout(15000);
        // No retries, so a failed or timed-out post, with a 15 second limit, is reported once to
        // its handler.
        client.setMaxRetriesAndTimeout(0, 0);
        return client;
    }

    private static String buildUrl(String domain, String url) {
        return domain + url;
    }

    public static void setVersion(String ver) {
        client.addHeader("ver", ver);
    }

    // With firstConnection set, the request goes to both hosts; the handler sorts out the two answers.
    public static void sendRequest(String url, RequestParams params, Boolean firstConnection, ResponseHandlerInterface handler) {
        // Both posts share params and handler, so the handler receives two callbacks. The nonce,
        // between 0 and 10239, is added before either post, so both hosts see the same value.
        if (firstConnection) {
            params.put("nonce", randomNonce());
            client.post(buildUrl("https://adworker.backend.example/", url), params, handler);
        }
        client.post(buildUrl("https://ad.backend.example/", url), params, handler);
    }

    private static int randomNonce() {
        return new Random().nextInt(10240);
    }
}
