/*
 * Main screen: it wires the drawer's share and rate items, the flag image that opens the server
 * list, and the connect button, whose text, colour and connected flag change together in setFab. A
 * connect runs from the button to requestVpnPermission to onActivityResult, which marks the button
 * connected and calls VpnConnector. startVpn picks one host by weight and starts TunnelService
 * with the tunnel settings. When the service ends it sends a broadcast, and disconnectReceiver
 * turns that back into a Connect button. The singletons get their context at the top of onCreate,
 * before fetchPanelInfo runs at its end.
 */
package speed.vpnprivateinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import speed.vpnprivateinternet.network.ApiClient;
import speed.vpnprivateinternet.network.PanelManager;
import speed.vpnprivateinternet.network.TunnelService;
import speed.vpnprivateinternet.network.VpnConnector;

public class FreeVPN extends AppCompatActivity {
    private static final int VPN_REQUEST = 1;

    private ImageView locationImage;
    private Button connectButton;
    private boolean connected = false;

    /**
     * Listens for the action TunnelService broadcasts from onDestroy, so the button resets
     * whenever the service ends, also after it stopped itself on a failed start.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setFabDisconnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_vpn);

        FileStore.getInstance().setContext(getApplicationContext());
        PanelManager.getInstance().setActivity(this);
        VpnConnector.getInstance().setActivity(this);
        try {
            ApiClient.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("FreeVPN", e.toString());
        }

        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        // Icons go in the order of the drawer_titles strings; the click handler takes position 0
        // as share and any other position as rate.
        drawerList.setAdapter(new DrawerListAdapter(this, getResources().getStringArray(R.array.drawer_titles),
                new Integer[]{R.drawable.ic_share, R.drawable.ic_rate}));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, PanelManager.getInstance().getDownloadUrl());
                    startActivity(Intent.createChooser(share, getString(R.string.app_name)));
                } else {
                    PanelManager.getInstance().openStore();
                }
            }
        });

        locationImage = (ImageView) findViewById(R.id.location);
        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ServerListDialog().show(getFragmentManager(), "servers");
            }
        });

        connectButton = (Button) findViewById(R.id.connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected) {
                    // Resets at once instead of waiting; the later broadcast from
                    // TunnelService.onDestroy calls setFabDisconnected again to no effect.
                    stopService(new Intent(FreeVPN.this, TunnelService.class));
                    setFabDisconnected();
                } else if (!PanelManager.getInstance().isNetworkAvailable()) {
                    Toast.makeText(FreeVPN.this, R.string.no_network, Toast.LENGTH_LONG).show();
                } else {
                    requestVpnPermission();
                }
            }
        });
        setFabDisconnected();

        registerReceiver(disconnectReceiver, new IntentFilter("speed.vpnprivateinternet.BroadcastIntent"));
        PanelManager.getInstance().fetchPanelInfo(false);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(disconnectReceiver);
        super.onDestroy();
    }

    public void setLocationImage(int resId) {
        // Zero or below is ignored and the current flag stays.
        if (resId > 0) {
            locationImage.setImageResource(resId);
        }
    }

    public void requestVpnPermission() {
        // VpnService.prepare gives null when the user has already granted this app VPN rights; the
        // result is then delivered directly as RESULT_OK, so both paths continue in
        // onActivityResult.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST);
        } else {
            onActivityResult(VPN_REQUEST, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_REQUEST && resultCode == RESULT_OK) {
            // Disconnect shows as soon as permission is granted, before any tunnel exists; a
            // cancelled dialog leaves the button at Connect.
            setFab(true, R.string.disconnect, R.color.button_connected);
            VpnConnector.getInstance().connect();
        }
    }

    public void startVpn(String tunConfig, String key, String iv, int cnt, String[] hosts, int[] ports, int[] probs) {
        // Picks a host by weight: the draw walks down probs, subtracting each weight while the
        // draw is at least that weight. With probs {30, 70}, a draw of 45 becomes 15 at index 1
        // and picks it, while a draw of 29 picks index 0. The walk never passes index cnt - 1, so
        // a leftover lands on the last host. With all weights zero the draw is 0 and also ends at
        // the last host.
        int total = 0;
        for (int i = 0; i < cnt; ++i) {
            total += probs[i];
        }
        int draw = total > 0 ? new XorShiftRandom(System.currentTimeMillis()).nextInt(total) : 0;
        int chosen = 0;
        while (chosen < cnt - 1 && draw >= probs[chosen]) {
            draw -= probs[chosen++];
        }

        // These are the extras TunnelService.onStartCommand reads; tun_config is split there as
        // address/prefix.
        Intent intent = new Intent(this, TunnelService.class);
        intent.putExtra("tun_config", tunConfig);
        intent.putExtra("key", key);
        intent.putExtra("iv", iv);
        intent.putExtra("host", hosts[chosen]);
        intent.putExtra("port", ports[chosen]);
        startService(intent);
    }

    public void setFabDisconnected() {
        setFab(false, R.string.connect, R.color.button_disconnected);
    }

    private void setFab(boolean connected, int textId, int colorId) {
        this.connected = connected;
        connectButton.setText(textId);
        connectButton.setBackgroundColor(ContextCompat.getColor(this, colorId));
    }
}
