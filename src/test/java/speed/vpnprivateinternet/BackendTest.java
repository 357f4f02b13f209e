/*
 * Base for Robolectric tests that talk to the Backend: a new one is loaded from
 * stubs/backend.properties and started before each test and stopped after it, so tests may change
 * its data Properties freely. Helpers start FreeVPN and wait for its panel, answer the VPN
 * permission request, and read which drawable the flag was made from.
 */
package speed.vpnprivateinternet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stub.Backend;

// Runs the backend stand-in for each test; the app's callbacks come while the main looper is idled.
public abstract class BackendTest {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(new File("stubs/backend.properties"));
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls the condition and runs queued main-looper work between checks, so answers posted back
     * from network threads get handled; it sleeps 20 ms a round and fails after 20 seconds.
     */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static FreeVPN startWithPanel() throws InterruptedException {
        final FreeVPN vpn = StartTest.start();
        // The Japan flag appears once a panel answer has been applied, whether it came live or
        // from the stored PanelInfo.
        idleUntil(() -> flagOf(vpn) == R.drawable.japan_flag);
        return vpn;
    }

    // The user accepts the system's VPN dialog that requestVpnPermission opened.
    protected static void acceptVpnDialog(FreeVPN vpn) {
        Intent request = shadowOf(vpn).getNextStartedActivityForResult().intent;
        shadowOf(vpn).receiveResult(request, Activity.RESULT_OK, null);
    }

    protected static int flagOf(FreeVPN vpn) {
        return shadowOf(((android.widget.ImageView) vpn.findViewById(R.id.location)).getDrawable()).getCreatedFromResId();
    }
}
