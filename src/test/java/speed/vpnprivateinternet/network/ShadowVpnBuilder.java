package speed.vpnprivateinternet.network;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

// The device's part of VpnService.Builder, which Robolectric lacks: the tun is what the test hands in.
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static ParcelFileDescriptor tun;
    static String address;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        ShadowVpnBuilder.address = address + "/" + prefixLength;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String route, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        return tun;
    }

    // The device protects the tunnel's socket from its own routes.
    @Implements(VpnService.class)
    public static class ShadowVpn extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
