/*
 * Drives the launch path that the other tests reuse through start(). SplashActivity is created,
 * its next started activity must be FreeVPN and the splash must be finishing, and FreeVPN is then
 * built from that very intent. The two tests check the first screen's drawer, flag and button, and
 * the uuid file after two starts.
 */
package speed.vpnprivateinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import speed.vpnprivateinternet.device.DeviceId;

// The launcher opens the main screen; the device keeps one uuid across starts.
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static FreeVPN start() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(FreeVPN.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // setup takes the activity through create, start and resume, so onCreate has run,
        // including its call to fetchPanelInfo.
        return Robolectric.buildActivity(FreeVPN.class, next).setup().get();
    }

    @Test
    public void splashOpensMainScreen() {
        FreeVPN vpn = start();
        ListView drawer = (ListView) vpn.findViewById(R.id.drawer_list);
        assertEquals(2, drawer.getAdapter().getCount());
        TextView first = (TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.txt);
        assertEquals("Share", first.getText().toString());
        assertNotNull(((ImageView) vpn.findViewById(R.id.location)).getDrawable());
        assertEquals("Connect", ((Button) vpn.findViewById(R.id.connect)).getText().toString());
        System.out.println("FreeVPN up: drawer " + drawer.getAdapter().getCount() + " items, button \""
                + ((Button) vpn.findViewById(R.id.connect)).getText() + "\"");
    }

    @Test
    public void uuidStaysAcrossStarts() {
        start();
        String uuid = DeviceId.getUuid();
        start();
        assertEquals(uuid, DeviceId.getUuid());
        assertEquals(uuid, FileStore.getInstance().readFile("uuid"));
        // 36 is the length of a UUID's text form, with its four hyphens.
        assertEquals(36, uuid.length());
    }
}
