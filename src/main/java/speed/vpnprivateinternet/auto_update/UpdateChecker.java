/*
 * Public entry point that starts a background update check in notification mode, with no progress
 * dialog or toast. A null context only logs an error.
 */
package speed.vpnprivateinternet.auto_update;

import android.content.Context;
import android.util.Log;

public class UpdateChecker {

    public static void checkForUpdates(Context context) {
        if (context != null) {
            // mode 2: notify about an update, no progress dialog
            new UpdateCheckTask(context, 2, false).execute();
        } else {
            Log.e("UpdateChecker", "The arg context is null");
        }
    }
}
