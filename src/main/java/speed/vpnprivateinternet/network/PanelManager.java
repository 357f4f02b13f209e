/*
 * Keeps app-wide panel state fetched from the backend: ad and update flags, a download URL and the
 * list of selectable VPN lines with their flag icons. setActivity must be called first, because
 * fetching, dialogs, store links and the network check all go through that activity, and the
 * success path casts it to FreeVPN. fetchPanelInfo posts to "panel". A successful answer updates
 * the fields, may start an update check, a rating dialog or a tip dialog, selects the first line
 * for VpnConnector and is cached. A failed request replays the cached answer through the same
 * success path.
 */
package speed.vpnprivateinternet.network;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.firebase.crash.FirebaseCrash;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import speed.vpnprivateinternet.FileStore;
import speed.vpnprivateinternet.FreeVPN;
import speed.vpnprivateinternet.R;
import speed.vpnprivateinternet.auto_update.UpdateChecker;
import speed.vpnprivateinternet.device.DeviceId;

public class PanelManager {
    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static PanelManager instance = new PanelManager();

    /**
     * A non-static inner class, so the constructor can read flagResources. An icon name missing
     * from that map gives flag id -1, which getFlagResId returns unchanged.
     */
    public class VpnItem {
        private Integer id;
        private Integer vpnId;
        private Integer flagResId;
        private String name;

        public VpnItem(Integer id, Integer vpnId, String name, String iconName) {
            this.id = id;
            this.name = name;
            this.vpnId = vpnId;
            Integer resId = flagResources.get(iconName);
            flagResId = resId == null ? -1 : resId;
        }

        public Integer getFlagResId() {
            return flagResId;
        }

        public Integer getVpnId() {
            return vpnId;
        }

        public String getName() {
            return name;
        }
    }

    private Activity activity;
    private String downloadUrl = "";
    private boolean vip;
    private int deadTime;
    private boolean showAd = true;
    private boolean checkUpdate = false;
    private boolean showCommentTip = false;
    /**
     * Keyed by position in the last parsed vpn_list array, so key 0 is the server's first entry.
     * Each successful parse replaces it with a new map rather than clearing it.
     */
    private HashMap<Integer, VpnItem> vpnList = new HashMap<>();


    /**
     * Maps the icon_name strings sent by the server to drawable ids; names outside these thirteen
     * entries get no icon.
     */
    private static final Map<String, Integer> flagResources = new HashMap<String, Integer>();

    static {
        flagResources.put("united_states_flag", R.drawable.united_states_flag);
        flagResources.put("japan_flag", R.drawable.japan_flag);
        flagResources.put("united_kingdom_flag", R.drawable.united_kingdom_flag);
        flagResources.put("singapore_flag", R.drawable.singapore_flag);
        flagResources.put("germany_flag", R.drawable.germany_flag);
        flagResources.put("australia_flag", R.drawable.australia_flag);
        flagResources.put("canada_flag", R.drawable.canada_flag);
        flagResources.put("china_flag", R.drawable.china_flag);
        flagResources.put("france_flag", R.drawable.france_flag);
        flagResources.put("hong_kong_flag", R.drawable.hong_kong_flag);
        flagResources.put("india_flag", R.drawable.india_flag);
        flagResources.put("netherlands_flag", R.drawable.netherlands_flag);
        flagResources.put("taiwan_flag", R.drawable.taiwan_flag);
    }

    private PanelManager() {
    }

    public static PanelManager getInstance() {
        return instance;
    }

    /**
     * Modal message whose single OK button only dismisses it. Nothing is shown while the activity
     * is finishing, since a dialog needs a live window.
     */
    private void showTip(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.five_stars_tips_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
            }
        });

        if (!activity.isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Builds a language-country tag from the default locale, e.g. "en-US"; with no country set it
     * yields "en-".
     */
    public static String currentLocale() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    private void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setMessage(R.string.five_stars_tips);
        builder.setCancelable(false);
        // OK sends the user to the store and posts the device uuid to "comment" on the single
        // host, ignoring the answer through an empty handler. Later does nothing. Neither choice
        // is remembered here.
        builder.setPositiveButton(R.string.five_stars_tips_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
                openStore();

                RequestParams params = new RequestParams();
                params.put("uuid", DeviceId.getUuid());

                ApiClient.sendRequest("comment", params, false, new JsonHttpResponseHandler() {});
            }
        });
        builder.setNegativeButton(R.string.five_stars_tips_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        if (!activity.isFinishing()) {
            builder.create().show();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Single-host request. is_login is sent as given, and the country appears both inside language
     * and alone as locate.
     */
    public void fetchPanelInfo(boolean isLogIn) {
        RequestParams params = new RequestParams();
        params.put("uuid", DeviceId.getUuid());
        params.put("language", currentLocale());
        params.put("locate", Locale.getDefault().getCountry());
        params.put("is_login", isLogIn);

        ApiClient.sendRequest("panel", params, false, new JsonHttpResponseHandler() {
            // Reports the failure and falls back to the last stored panel info.
            private void reportFailure(int statusCode, Throwable error) {
                FirebaseCrash.log("PanelInfo code:" + statusCode);
                FirebaseCrash.report(new Exception(error));

                // The cache is written only after a fully parsed successful answer, so a replay
                // takes the succ branch again and reruns the update check, rating dialog and tips.
                // Errors while parsing the cached text are swallowed, so the failure ends quietly.
                String response = FileStore.getInstance().readFile("PanelInfo");
                if (response != "") {
                    try {
                        onSuccess(200, null, new JSONObject(response));
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                reportFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                reportFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("PanelInfo", Integer.toString(statusCode));
                Log.e("PanelInfo", response.toString());

                // Fields are assigned one by one, so a missing key throws JSONException partway
                // through. Earlier fields keep their new values, later ones and the cache write
                // are skipped, and the error is only logged.
                try {
                    if (response.getBoolean("succ")) {
                        vip = response.getBoolean("is_vip");
                        deadTime = response.getInt("deadtime");
                        showAd = response.getBoolean("is_show_ad");
                        checkUpdate = response.getBoolean("update_checker");
                        showCommentTip = response.getBoolean("show_comment_tip");

                        if (checkUpdate) {
                            UpdateChecker.checkForUpdates(activity);
                        }

                        if (showCommentTip) {
                            showRatingDialog();
                        }

                        downloadUrl = response.getString("download_url");

                        JSONArray lines = response.getJSONArray("vpn_list");
                        // A fresh map leaves any map handed out earlier by getVpnList unchanged;
                        // three array entries, for example, yield keys 0, 1 and 2.
                        vpnList = new HashMap<>();
                        for (int i = 0; i < lines.length(); ++i) {
                            JSONObject line = lines.getJSONObject(i);
                            Integer id = line.getInt("id");
                            Integer vpnId = line.getInt("vpn_id");
                            String name = line.getString("name");
                            String iconName = line.getString("icon_name");
                            vpnList.put(i, new VpnItem(id, vpnId, name, iconName));
                        }
                        // The first entry becomes the default selection: the activity shows its
                        // flag, and its vpn_id is what VpnConnector.connect will send.
                        if (vpnList.size() > 0) {
                            ((FreeVPN) activity).setLocationImage(vpnList.get(0).getFlagResId());
                            VpnConnector.getInstance().setVpnId(vpnList.get(0).getVpnId());
                        }

                        if (response.has("tips")) {
                            showTip(response.getString("tips"));
                        }

                        // Stored last, after every read has succeeded, so the cache holds only
                        // answers whose succ was true and that parsed completely.
                        FileStore.getInstance().writeFile("PanelInfo", response.toString());
                    } else {
                        // A refused request carries a reason string, shown as a long toast; a
                        // missing reason ends in the logged JSONException.
                        String msg = response.getString("reason");
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException je) {
                    Log.e("PanelInfo", je.toString());
                }
            }
        });
    }

    public boolean isShowAd() {
        return showAd;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void openStore() {
        final String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Returns false when there is no connectivity service or no active network; a network that is
     * still connecting already counts as available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    /**
     * Returns the field itself. A later panel answer assigns a new map, so a reference kept from
     * before still holds the old list.
     */
    public HashMap<Integer, VpnItem> getVpnList() {
        return vpnList;
    }
}
