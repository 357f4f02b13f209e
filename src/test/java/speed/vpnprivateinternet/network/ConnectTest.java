/*
 * Runs connect and disconnect against the Backend, with VpnService.Builder and protect replaced by
 * ShadowVpnBuilder, so TunnelService runs in the JVM on a tun the test supplies. One test pushes a
 * real ping through the encrypted tunnel to a Backend VPN server and back. The others cover a
 * service with no tun, a server with no VPN servers, and both hosts down.
 */
package speed.vpnprivateinternet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Button;

import java.io.FileDescriptor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import speed.vpnprivateinternet.BackendTest;
import speed.vpnprivateinternet.FreeVPN;
import speed.vpnprivateinternet.R;
import stub.Backend;

// Connect and disconnect, and the connect's error paths.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowVpnBuilder.ShadowVpn.class})
public class ConnectTest extends BackendTest {

    private static String buttonText(FreeVPN vpn) {
        return ((Button) vpn.findViewById(R.id.connect)).getText().toString();
    }

    // The button must read Disconnect right after the dialog is accepted, before any service
    // start; the started TunnelService intent is returned for the test to run.
    private static Intent connect(FreeVPN vpn) throws InterruptedException {
        vpn.findViewById(R.id.connect).performClick();
        acceptVpnDialog(vpn);
        assertEquals("Disconnect", buttonText(vpn));
        idleUntil(() -> shadowOf(vpn).peekNextStartedService() != null);
        return shadowOf(vpn).getNextStartedService();
    }

    // An IPv4 ICMP echo request from 10.8.0.2 to 10.8.0.1.
    private static byte[] ping() {
        byte[] packet = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0, 10, 8, 0, 2, 10, 8, 0, 1, 8, 0, 0, 0, 0, 7, 0, 1};
        // Both checksum fields are still zero when summed: the IPv4 header's at offset 10 covers
        // bytes 0 to 19, and the ICMP one at offset 22 covers the 8 bytes from 20.
        Backend.putChecksum(packet, 10, Backend.checksum(packet, 0, 20));
        Backend.putChecksum(packet, 22, Backend.checksum(packet, 20, 8));
        return packet;
    }

    @Test
    public void pingThroughTunnelThenDisconnect() throws Exception {
        FreeVPN vpn = startWithPanel();
        Intent started = connect(vpn);
        assertTrue("a VPN server of the panel's first server", started.getIntExtra("port", 0) < 5903);
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            // JSON may escape slashes as \/, and the Base64 key can contain slashes, so the log
            // text is unescaped before the search.
            assertFalse("tunnel key in the log", log.msg.replace("\\/", "/").contains(started.getStringExtra("key")));
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the answers have settled, a second queued start would show up here; there must be
        // none.
        assertNull("one service start for two answers", shadowOf(vpn).peekNextStartedService());

        // the tun: a connected datagram socket, one packet a read or write, like the device's
        DatagramChannel tunSide = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        tunSide.connect(device.getLocalSocketAddress());
        device.connect(tunSide.getLocalAddress());
        // getFD is looked up on the channel's runtime class and made accessible to reach the raw
        // descriptor. ParcelFileDescriptor then wraps it as the tun that establish hands to
        // TunnelService.
        java.lang.reflect.Method getFd = tunSide.getClass().getMethod("getFD");
        getFd.setAccessible(true);
        ShadowVpnBuilder.tun = new ParcelFileDescriptor((FileDescriptor) getFd.invoke(tunSide));

        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class, started).create().startCommand(0, 1);
        // The shadow recorded addAddress as address/prefix, so this equals tun_config only if
        // TunnelService split it and passed both parts.
        assertEquals(started.getStringExtra("tun_config"), ShadowVpnBuilder.address);
        byte[] request = ping();
        device.send(new DatagramPacket(request, request.length));
        DatagramPacket reply = new DatagramPacket(new byte[100], 100);
        device.setSoTimeout(10000);
        device.receive(reply);
        assertEquals(28, reply.getLength());
        // The reply came back through the tunnel decrypted. Type 0 at byte 20 marks an echo reply,
        // bytes 15 and 19 show the last octets of source and destination swapped, and the ICMP
        // checksum over the 8 bytes verifies to 0.
        assertEquals(0, reply.getData()[20]);
        assertEquals(1, reply.getData()[15]);
        assertEquals(2, reply.getData()[19]);
        assertEquals(0, Backend.checksum(reply.getData(), 20, 8));

        vpn.findViewById(R.id.connect).performClick();
        assertEquals(TunnelService.class.getName(), shadowOf(vpn).getNextStoppedService().getComponent().getClassName());
        // Robolectric records the stop but does not destroy the service, so the test does. Its
        // onDestroy closes the socket and tun and sends the broadcast.
        service.destroy();
        tunSide.close();
        device.close();
        assertEquals("Connect", buttonText(vpn));
    }

    @Test
    public void serviceWithoutTunEndsAndButtonDisconnects() throws Exception {
        FreeVPN vpn = startWithPanel();
        Intent started = connect(vpn);
        // A null tun makes establish return null, so onStartCommand stops the service itself;
        // destroying it sends the broadcast, which is handled once the main looper idles.
        ShadowVpnBuilder.tun = null;
        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class, started).create().startCommand(0, 1);
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect", buttonText(vpn));
    }

    @Test
    public void serverWithoutVpnServersShowsReason() throws Exception {
        FreeVPN vpn = startWithPanel();
        // The Backend finds no VPN servers for this vpn_id and answers with that reason; the app
        // must toast it and return the button to Connect.
        VpnConnector.getInstance().setVpnId(3);
        vpn.requestVpnPermission();
        acceptVpnDialog(vpn);
        idleUntil(() -> "Connect".equals(buttonText(vpn)));
        assertEquals("no VPN server for vpn_id 3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothHostsDownShowsConnectionFail() throws Exception {
        FreeVPN vpn = startWithPanel();
        // With the Backend stopped, neither host answers the connect, so the app must show
        // connection_fail and reset the button.
        backend.stop();
        vpn.findViewById(R.id.connect).performClick();
        acceptVpnDialog(vpn);
        idleUntil(() -> "Connect".equals(buttonText(vpn)));
        assertEquals(vpn.getString(R.string.connection_fail), ShadowToast.getTextOfLatestToast());
    }
}
