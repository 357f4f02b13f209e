package speed.vpnprivateinternet.network;

import com.a.a.a.a_2;
import com.a.a.a.c;
import com.a.a.a.l;

import java.util.Random;

public class ApiClient {
    private static a_2 client = createClient();
    public static String version = "undefined";

    private static a_2 createClient() {
        a_2 client = new a_2(true, 443, 443);
        client.a(15000);
        client.a(0, 0);
        return client;
    }

    private static String buildUrl(String domain, String url) {
        return domain + url;
    }

    public static void setVersion(String ver) {
        client.a("ver", ver);
    }

    // With firstConnection set, the request goes to both hosts; the handler sorts out the two answers.
    public static void sendRequest(String url, l params, Boolean firstConnection, c handler) {
        if (firstConnection) {
            params.a("nonce", randomNonce());
            client.a(buildUrl("https://adworker.backend.example/", url), params, handler);
        }
        client.a(buildUrl("https://ad.backend.example/", url), params, handler);
    }

    private static int randomNonce() {
        Random rng = new Random();
        return rng.nextInt(10240);
    }
}
