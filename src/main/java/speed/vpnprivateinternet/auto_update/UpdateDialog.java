/*
 * Shows an update prompt with an HTML-rendered message. Download starts DownloadService with the
 * url, and Cancel only closes the dialog. Nothing is shown unless the context is an Activity that
 * is not finishing, so service or application contexts get no prompt.
 */
package speed.vpnprivateinternet.auto_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;

import speed.vpnprivateinternet.R;

class UpdateDialog {

    static void showUpdateDialog(final Context context, String message, final String url) {
        if (canShowDialog(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

            builder.setTitle(R.string.android_auto_update_dialog_title);

            // Html.fromHtml renders simple markup in the server's message, such as line breaks or
            // bold text.
            Spanned spanned = Html.fromHtml(message);
            builder.setMessage(spanned).setPositiveButton(
                    R.string.android_auto_update_dialog_btn_download,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startDownload(context, url);
                        }
                    }).setNegativeButton(R.string.android_auto_update_dialog_btn_cancel,
                    new DialogInterface.OnClickListener() {
                        // Left empty because a button press already closes the dialog.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alertDialog = builder.create();
            // Touching outside no longer closes the dialog, but it stays cancelable by the back
            // key.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    private static boolean canShowDialog(Context context) {
        boolean result = false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Showing a dialog on a finishing activity can fail for lack of a valid window, so
            // such activities are skipped.
            if (!activity.isFinishing()) {
                result = true;
            }
        }

        return result;
    }

    private static void startDownload(Context context, String url) {
        // Targets DownloadService by class and passes the url in the "url" extra that the service
        // reads.
        Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        intent.putExtra("url", url);
        context.startService(intent);
    }
}
