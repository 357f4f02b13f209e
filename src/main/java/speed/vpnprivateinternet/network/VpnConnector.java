/*
 * Requests VPN session parameters from the backend and hands them to the FreeVPN activity, which
 * starts the tunnel. connect posts to "connect" on both hosts. The ResponseHandler subclass passes
 * on only the first successful answer and reports failure only after both requests have failed.
 * PanelManager sets the vpn id to its first panel entry, and setActivity must be called before
 * connect.
 */
package speed.vpnprivateinternet.network;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.google.firebase.crash.FirebaseCrash;

import org.json.JSONArray;
import org.json.JSONObject;

import speed.vpnprivateinternet.FreeVPN;
import speed.vpnprivateinternet.R;
import speed.vpnprivateinternet.device.DeviceId;

public class VpnConnector {

    private static VpnConnector instance = new VpnConnector();
    private Activity activity;
    /**
     * -1 means no line is chosen. connect sends vpn_id only when it is positive; otherwise the
     * request carries just the uuid.
     */
    private int vpnId = -1;

    private VpnConnector() {
    }

    public static VpnConnector getInstance() {
        return instance;
    }

    public void setVpnId(int vpnId) {
        this.vpnId = vpnId;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void connect() {
        RequestParams params = new RequestParams();
        params.put("uuid", DeviceId.getUuid());
        if (vpnId > 0)
            params.put("vpn_id", vpnId);

        ApiClient.sendRequest("connect", params, true, new ResponseHandler() {
            @Override
            public void onFirstSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("HttpsConnect", Integer.toString(statusCode));
                Log.e("HttpsConnect", "succ: " + response.optBoolean("succ"));

                try {
                    if (response.getBoolean("succ")) {
                        String tunConfig = response.getString("tun_config");
                        String key = response.getString("aes_crypto_key");
                        String iv = response.getString("aes_crypto_iv");
                        // Each server object fills the same index in three parallel arrays, so
                        // hosts[i], ports[i] and probs[i] describe one server. An empty list
                        // passes cnt 0 and empty arrays.
                        JSONArray servers = response.getJSONArray("vpn_server_info");
                        int cnt = servers.length();
                        String[] hosts = new String[cnt];
                        int[] ports = new int[cnt];
                        int[] probs = new int[cnt];
                        for (int i = 0; i < cnt; ++i) {
                            JSONObject server = servers.getJSONObject(i);
                            hosts[i] = server.getString("address");
                            ports[i] = server.getInt("port");
                            probs[i] = server.getInt("prob");
                        }
                        ((FreeVPN) activity).startVpn(tunConfig, key, iv, cnt, hosts, ports, probs);
                    } else {
                        ((FreeVPN) activity).setFabDisconnected();
                        String msg = response.getString("reason");
                        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // The broad catch covers missing keys and a failed cast to FreeVPN alike.
                    // Either way the error is only logged and no toast is shown.
                    Log.e("HttpsConnect", e.toString());
                }
            }

            // Runs once, after the second request has also failed: the button is reset, the user
            // is told, and the last status code and error are reported.
            @Override
            public void onFailure(int statusCode, Throwable e){
                ((FreeVPN) activity).setFabDisconnected();
                Toast.makeText(activity, activity.getResources().getText(R.string.connection_fail), Toast.LENGTH_LONG).show();

                FirebaseCrash.log("HttpsConnect code:" + statusCode);
                FirebaseCrash.report(new Exception(e));
            }
        });
    }
}
