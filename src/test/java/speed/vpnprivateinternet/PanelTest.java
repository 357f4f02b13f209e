/*
 * Robolectric tests that start FreeVPN against the Backend and check what the panel answer drives.
 * They cover the stored PanelInfo file, the tips dialog, and the fallback to the stored answer
 * while the Backend is down. They also cover a maintenance reason as a toast, the server list and
 * its flags, the rating dialog's two buttons, and the drawer's share and rate items.
 */
package speed.vpnprivateinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import speed.vpnprivateinternet.network.PanelManager;

// The panel, the server list, the rating dialog and the drawer, from the app's start.
@RunWith(RobolectricTestRunner.class)
public class PanelTest extends BackendTest {

    /**
     * Looks for a dialog still showing whose message view holds exactly this text. ShadowDialog
     * also lists dialogs already closed, hence the isShowing check; null if none matches.
     */
    private static AlertDialog dialogSaying(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void panelShowsFirstServerStoresAnswerAndTips() throws Exception {
        startWithPanel();
        // The raw panel answer is saved under PanelInfo; the next test relies on that saved copy.
        assertTrue(FileStore.getInstance().readFile("PanelInfo").contains("\"name\":\"Japan\""));
        assertTrue(dialogSaying(backend.data.getProperty("tips")) != null);
    }

    @Test
    public void panelFailureShowsReasonAndStoppedBackendFallsBackToStoredPanel() throws Exception {
        startWithPanel();
        backend.stop();
        // With the Backend stopped, this second start still reaches the first server's flag, so
        // the app falls back to the PanelInfo saved by the first start.
        startWithPanel();

        backend.start();
        // While maintenance is set, the Backend answers every api request with succ false and this
        // reason, which the app is expected to show as a toast.
        backend.data.setProperty("maintenance", "Down for maintenance");
        PanelManager.getInstance().fetchPanelInfo(false);
        idleUntil(() -> "Down for maintenance".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickedServerSetsFlagAndConnectsToIt() throws Exception {
        FreeVPN vpn = startWithPanel();
        vpn.findViewById(R.id.location).performClick();
        idleUntil(() -> vpn.getFragmentManager().findFragmentByTag("servers") != null);
        ServerListDialog dialog = (ServerListDialog) vpn.getFragmentManager().findFragmentByTag("servers");
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txt);
        assertEquals("United States", row.getText().toString());

        list.performItemClick(null, 1, 1);
        assertEquals(R.drawable.united_states_flag, flagOf(vpn));
        acceptVpnDialog(vpn);
        idleUntil(() -> shadowOf(vpn).peekNextStartedService() != null);
        assertEquals(5903, shadowOf(vpn).getNextStartedService().getIntExtra("port", 0));
    }

    @Test
    public void ratingOkOpensStoreAndPostsComment() throws Exception {
        FreeVPN vpn = startWithPanel();
        dialogSaying(vpn.getString(R.string.five_stars_tips)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=speed.vpnprivateinternet"), shadowOf(vpn).getNextStartedActivity().getData());

        // The pause gives the comment request time to reach the Backend, which from then on
        // reports show_comment_tip false for this uuid. A panel fetched before that could still
        // carry true, and then no rating dialog would be suppressed.
        Thread.sleep(1000);
        StartTest.start();
        idleUntil(() -> FileStore.getInstance().readFile("PanelInfo").contains("\"show_comment_tip\":false"));
        assertTrue(dialogSaying(vpn.getString(R.string.five_stars_tips)) == null);
    }

    @Test
    public void ratingLaterClosesAndStoreFallsBackToWeb() throws Exception {
        FreeVPN vpn = startWithPanel();
        AlertDialog rating = dialogSaying(vpn.getString(R.string.five_stars_tips));
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rating.isShowing());
        Intent started = shadowOf(vpn).getNextStartedActivity();
        assertTrue(String.valueOf(started), started == null);

        // With checkActivities on, Robolectric starts only activities that resolve. Only the web
        // store URL gets a resolve entry, so openStore must fall back from the market URI to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=speed.vpnprivateinternet"));
        shadowOf(vpn.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        PanelManager.getInstance().openStore();
        assertEquals(web.getData(), shadowOf(vpn).getNextStartedActivity().getData());
    }

    @Test
    public void drawerSharesDownloadUrlAndRates() throws Exception {
        FreeVPN vpn = startWithPanel();
        ListView drawer = (ListView) vpn.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, 0, 0);
        // createChooser wraps the share intent in EXTRA_INTENT of the chooser that was started.
        Intent share = shadowOf(vpn).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(backend.data.getProperty("download_url"), share.getStringExtra(Intent.EXTRA_TEXT));

        drawer.performItemClick(null, 1, 1);
        assertEquals("market", shadowOf(vpn).getNextStartedActivity().getData().getScheme());
    }
}
