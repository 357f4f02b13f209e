/*
 * Picks a directory for cached files. It prefers the app's own cache folder under external storage
 * (Android/data/<package>/cache), used when storage is mounted and write permission is held, and
 * falls back to the internal cache dir otherwise. The external path is built by hand and created
 * on first use, with a .nomedia marker. The result can still be null, which is only logged, so
 * callers must allow for it.
 */
package speed.vpnprivateinternet.auto_update;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

final class CacheDirs {


    public static File resolveCacheDir(final Context context) {
        File dir = null;

        // Both conditions must hold, and the permission is checked for the calling process or the
        // app itself.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && hasStoragePermission(context)) {
            dir = externalCacheDir(context);
        }

        // Reached when external storage was not chosen or its folder could not be created.
        if (dir == null) {
            dir = context.getCacheDir();
        }

        if (dir == null) {
            Log.w("UpdateChecker",
                    "Can't define system cache directory! The app should be re-installed.");
        }

        return dir;
    }

    private static File externalCacheDir(final Context context) {
        final File dataDir = new File(
                new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        final File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        // mkdirs and the .nomedia marker happen only on first creation, and an existing folder is
        // returned as it is.
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                Log.w("UpdateChecker", "Unable to create external cache directory");
                return null;
            }
            try {
                // A .nomedia file keeps media scanners from indexing the cached files. Failing to
                // create it is only logged, and the folder is still returned.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Log.i("UpdateChecker",
                        "Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return appCacheDir;
    }

    private static boolean hasStoragePermission(final Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

}
