/*
 * Queries a fixed update endpoint off the main thread and acts on its JSON reply. onPreExecute
 * shows a progress dialog only for manual checks. doInBackground fetches the body through
 * HttpUtils.get. onPostExecute, back on the main thread, closes the dialog and parses any
 * non-empty reply. When the reply's versionCode exceeds the installed one, mode 2 posts a
 * notification that starts DownloadService, mode 1 opens UpdateDialog, and other modes do nothing.
 * A manual check that finds no newer version shows a toast.
 */
package speed.vpnprivateinternet.auto_update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import speed.vpnprivateinternet.R;

class UpdateCheckTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * 1 shows a dialog, 2 posts a notification, and any other value shows nothing for an update.
     */
    private int mode;
    /**
     * Turns on the progress dialog and the "no new update" toast.
     */
    private boolean manual;

    UpdateCheckTask(Context context, int mode, boolean manual) {
        this.context = context;
        this.mode = mode;
        this.manual = manual;
    }

    @Override
    protected void onPreExecute() {
        if (manual) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.android_auto_update_dialog_checking));
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // An empty or null result is skipped in onPostExecute without any message.
        return HttpUtils.get("http://update-server.example:80/update");
    }

    @Override
    protected void onPostExecute(String jsonStr) {
        // progressDialog stays null for automatic checks, so the null test covers them.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (!TextUtils.isEmpty(jsonStr)) {
            parseResponse(jsonStr);
        }
    }

    private void parseResponse(String jsonStr) {

        try {
            JSONObject json = new JSONObject(jsonStr);

            // All three keys are required. A missing one throws JSONException, which is logged,
            // and nothing is shown.
            String updateMessage = json.getString("updateMessage");
            String url = json.getString("url");
            int newVersionCode = json.getInt("versionCode");
            int localCode = AppUtils.getVersionCode(context);

            // The comparison is strict: server 12 against local 12 counts as up to date.
            if (newVersionCode > localCode) {
                // mode 2 posts a notification, mode 1 shows a dialog
                if (mode == 2) {
                    showNotification(context, updateMessage, url);
                } else if (mode == 1) {
                    delegateDialog(context, updateMessage, url);
                }
            } else {
                if (manual) {
                    Toast.makeText(context,
                            context.getString(R.string.android_auto_update_toast_no_new_update),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            Log.e("UpdateChecker", "parse json error");
        }
    }

    private void showNotification(Context context, String message, String url) {
        Intent downloadIntent = new Intent(context, DownloadService.class);
        downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        downloadIntent.putExtra("url", url);

        // FLAG_UPDATE_CURRENT with request code 0 keeps a single PendingIntent and refreshes its
        // url extra. Tapping the notification starts DownloadService directly.
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                0,
                downloadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int smallIcon = context.getApplicationInfo().icon;

        Notification notification = new NotificationCompat.Builder(context)
                .setTicker(context.getString(R.string.android_auto_update_notify_ticker))
                .setContentTitle(context.getString(R.string.android_auto_update_notify_content))
                .setContentText(message)
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent)
                .build();

        // This assignment replaces every flag the builder set with AUTO_CANCEL alone, so tapping
        // removes the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id 0 as DownloadService's progress notification, which replaces this one
        // and is cancelled when the download ends.
        notificationManager.notify(0, notification);
    }

    private void delegateDialog(Context context, String message, String url) {
        UpdateDialog.showUpdateDialog(context, message, url);
    }
}
