/*
 * Walks the update path on top of BackendTest. With update_checker true in the panel, the app
 * posts one notification carrying the Backend's update message. Tapping it starts DownloadService,
 * and the download lands as update.apk in the cache directory. Whether an installer then opens
 * depends on the archive's signatures matching the installed app's.
 */
package speed.vpnprivateinternet.auto_update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speed.vpnprivateinternet.BackendTest;
import speed.vpnprivateinternet.FreeVPN;

// The update: from the panel's update_checker to the notification, the download and the install decision.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends BackendTest {

    private NotificationManager notifications(FreeVPN vpn) {
        return (NotificationManager) vpn.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Taps the update notification, runs the download it starts and checks the saved file.
    private FreeVPN tapAndDownload() throws Exception {
        // Must be set before startWithPanel, since the flag travels in the panel answer.
        backend.data.setProperty("update_checker", "true");
        FreeVPN vpn = startWithPanel();
        idleUntil(() -> shadowOf(notifications(vpn)).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications(vpn)).getAllNotifications().get(0);
        assertEquals(backend.data.getProperty("update.message"), shadowOf(notification).getContentText());

        notification.contentIntent.send();
        Intent download = shadowOf(vpn).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The service is built and onHandleIntent is called on the test thread, so the download
        // has finished when this returns.
        Robolectric.buildService(DownloadService.class, download).create().get().onHandleIntent(download);
        File file = new File(CacheDirs.resolveCacheDir(vpn), "update.apk");
        // The Backend gzips the file when the request accepts gzip, so equal bytes also show that
        // any such encoding was undone.
        assertArrayEquals(Files.readAllBytes(new File("stubs/update.apk").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(notifications(vpn)).getAllNotifications().isEmpty());
        return vpn;
    }

    @Test
    public void unsignedDownloadIsNotInstalled() throws Exception {
        FreeVPN vpn = tapAndDownload();
        // With no archive info registered for the downloaded file, nothing is started after the
        // download.
        assertNull(shadowOf(vpn).getNextStartedActivity());
    }

    @Test
    public void downloadSignedLikeTheAppOpensInstaller() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Signature signature = new Signature("0102");
        // The same signature is given to the installed package and to the archive info at the
        // exact path the download will use, which is what lets the installer open.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{signature};
        File cached = new File(CacheDirs.resolveCacheDir(app), "update.apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(cached.getAbsolutePath(), archive);

        FreeVPN vpn = tapAndDownload();
        Intent install = shadowOf(vpn).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(cached.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void versionNotNewerPostsNothing() throws Exception {
        backend.data.setProperty("update_checker", "true");
        backend.data.setProperty("update.versionCode", "1");
        FreeVPN vpn = startWithPanel();
        // No event marks a check that posts nothing, so the test waits a second past the start and
        // then expects no notification.
        long checked = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > checked);
        assertTrue(shadowOf(notifications(vpn)).getAllNotifications().isEmpty());
    }
}
