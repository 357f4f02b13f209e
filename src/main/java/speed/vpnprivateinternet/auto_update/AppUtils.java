/*
 * Reads the installed app's versionCode from the package manager, giving 0 when the package info
 * cannot be found.
 */
package speed.vpnprivateinternet.auto_update;

import android.content.Context;
import android.content.pm.PackageManager;

class AppUtils {

    static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
