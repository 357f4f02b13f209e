/*
 * Makes a GET with ten-second connect and read timeouts and reads the whole body into memory
 * before decoding it as UTF-8. Any status other than 200 gives null, and an exception is logged
 * and also gives null.
 */
package speed.vpnprivateinternet.auto_update;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpUtils {

    // The body of a GET, or null on any failure.
    static String get(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            is.close();
            // Decoding after buffering keeps a multibyte character that spans two reads intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e("UpdateChecker", "request failed: " + e);
            return null;
        }
    }
}
