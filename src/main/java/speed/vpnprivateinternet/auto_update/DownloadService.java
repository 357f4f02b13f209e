/*
 * Downloads an APK from the intent's url extra on the IntentService worker thread and shows
 * progress in notification 0. The file is saved in the CacheDirs directory under the url's last
 * path segment. The download's package name and signing certificates are then compared with the
 * installed app's, and only on a match is the system installer opened. Failures are logged, and
 * the finally block always cancels notification 0 and closes both streams.
 */
package speed.vpnprivateinternet.auto_update;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import speed.vpnprivateinternet.R;

public class DownloadService extends IntentService {

    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set on each intent because showProgress reads these fields. IntentService handles
        // intents one at a time on one thread.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(this);

        String appName = getString(getApplicationInfo().labelRes);
        int icon = getApplicationInfo().icon;

        builder.setContentTitle(appName)
                .setSmallIcon(icon);

        // A null or malformed url makes new URL throw, and the catch below logs it.
        String url = intent.getStringExtra("url");

        InputStream is = null;
        FileOutputStream fileOutputStream = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            conn.setRequestProperty("Charset", "UTF-8");
            // Asking for identity encoding keeps the byte count read equal to the reported content
            // length, which the percentage needs.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();

            // getContentLength returns -1 when the length is unknown, and the progress formula
            // then stays at 0.
            long contentLength = conn.getContentLength();

            long totalLength = 0;
            int prevProgress = 0;
            is = conn.getInputStream();
            File file = CacheDirs.resolveCacheDir(this);
            // For example, a url ending in "/files/app-2.apk" gives "app-2.apk". FileOutputStream
            // overwrites any earlier file with that name.
            String name = url.substring(url.lastIndexOf("/") + 1, url.length());
            file = new File(file, name);

            fileOutputStream = new FileOutputStream(file);
            int bufferLength;
            byte data[] = new byte[1024 * 10];
            while ((bufferLength = is.read(data)) != -1) {
                totalLength += bufferLength;
                fileOutputStream.write(data, 0, bufferLength);

                // For example, 5120 bytes of 20480 gives 25. The product uses long arithmetic, so
                // totalLength * 100 does not overflow int on large files.
                int progress = contentLength > 0 ? (int) (totalLength * 100 / contentLength) : 0;

                // The notification is updated only when the whole percentage changes, not once per
                // 10 KB buffer.
                if (progress != prevProgress) {
                    showProgress(progress);
                }
                prevProgress = progress;
            }

            // Closed here so the file is complete before PackageManager parses it. The finally
            // block closes it again.
            fileOutputStream.close();

            // download success, install if signed like this app
            if (hasSameSignature(file)) {
                openApk(file);
            } else {
                Log.e("DownloadService", "apk file signature does not match");
            }

        } catch (Exception e) {
            Log.e("DownloadService", "download apk file error", e);
        } finally {
            // Removes the progress notification whether the download succeeded or failed.
            notificationManager.cancel(0);
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // nop
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }
    }

    private void showProgress(int progress) {
        String content = getString(R.string.android_auto_update_download_progress, progress);
        builder.setContentText(content)
                .setProgress(100, progress, false);

        // Wraps an empty Intent. FLAG_CANCEL_CURRENT replaces the earlier PendingIntent with
        // request code 0 on each update.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(),
                PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(pendingIntent);
        notificationManager.notify(0, builder.build());
    }

    /**
     * Returns true only when the archive parses, carries signatures, has this app's package name,
     * and has a signature set equal to the installed app's. The comparison uses sets, so order and
     * duplicates don't matter. Any missing piece, or an unknown installed package, gives false.
     */
    private boolean hasSameSignature(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openApk(File file) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        try {
            // chmod 644 makes the file readable by other apps, including the installer. The
            // process is started without waiting, and an IOException from starting it is ignored.
            String[] command = {"chmod", "644", file.toString()};
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            // nop
        }
        // A file Uri with the package-archive type opens the system installer. NEW_TASK is
        // required because a Service has no task of its own.
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

}
