/*
 * Carries the device's IPv4 traffic over UDP. onStartCommand reads tun_config ("address/prefix"),
 * key, iv, host and port from the intent FreeVPN.startVpn builds, establishes the tun with a
 * default route, and opens a protected socket connected to the host. Two threads then share the
 * tun descriptor, the socket and one Crypter, one sending and one receiving. onDestroy closes the
 * socket and tun, which makes the threads' socket calls throw and end their loops, and broadcasts
 * the action FreeVPN listens for.
 */
package speed.vpnprivateinternet.network;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import speed.vpnprivateinternet.crypto.AesCipher;
import speed.vpnprivateinternet.crypto.Crypter;

// The app's VPN service: each IP packet from the tun interface goes AES-encrypted as one UDP
// datagram to the chosen server, each datagram back is decrypted and written to the tun.
public class TunnelService extends VpnService {
    private ParcelFileDescriptor tun;
    private DatagramSocket socket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A tun_config without a slash or with a non-numeric prefix throws here and lands in
            // the catch below, which stops the service.
            String[] tunConfig = intent.getStringExtra("tun_config").split("/");
            final Crypter crypter = new AesCipher(intent.getStringExtra("key"), intent.getStringExtra("iv"));
            tun = new Builder().addAddress(tunConfig[0], Integer.parseInt(tunConfig[1]))
                    .addRoute("0.0.0.0", 0).establish();
            // establish gives null when the app is not prepared for VPN, for example after the
            // user revoked it; the service then stops and onDestroy reports the disconnect.
            if (tun == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            socket = new DatagramSocket();
            protect(socket);
            socket.connect(new InetSocketAddress(intent.getStringExtra("host"), intent.getIntExtra("port", 0)));

            final FileInputStream in = new FileInputStream(tun.getFileDescriptor());
            final FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] packet = new byte[32767];
                    try {
                        int length;
                        while ((length = in.read(packet)) != -1) {
                            // The result is sent as its backing array up to limit, so encrypt must
                            // return an array-backed buffer holding the whole datagram.
                            ByteBuffer data = crypter.encrypt(ByteBuffer.wrap(packet), length);
                            socket.send(new DatagramPacket(data.array(), data.limit()));
                        }
                    } catch (IOException e) {
                        Log.e("TunnelService", "tun closed: " + e);
                    }
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatagramPacket packet = new DatagramPacket(new byte[32767], 32767);
                    try {
                        while (true) {
                            socket.receive(packet);
                            ByteBuffer data = crypter.decrypt(ByteBuffer.wrap(packet.getData()), packet.getLength());
                            out.write(data.array(), 0, data.limit());
                        }
                    } catch (IOException e) {
                        Log.e("TunnelService", "socket closed: " + e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("TunnelService", e.toString());
            stopSelf();
        }
        // Not sticky, so the system never restarts the service with a null intent, which the
        // extras read above need.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Either may be null when onStartCommand failed before creating it.
            if (socket != null) {
                socket.close();
            }
            if (tun != null) {
                tun.close();
            }
        } catch (IOException e) {
            Log.e("TunnelService", e.toString());
        }
        // Sent on every end, including self-stops after a failed start, so FreeVPN's button
        // resets.
        sendBroadcast(new Intent("speed.vpnprivateinternet.BroadcastIntent"));
        super.onDestroy();
    }
}
