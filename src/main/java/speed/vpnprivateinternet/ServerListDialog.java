/*
 * Lists the VPN servers known to PanelManager and passes the one the user picks to the host
 * activity and VpnConnector. onCreateView inflates the layout and keeps the ListView.
 * onActivityCreated, which the lifecycle runs after it, copies each server's name, flag id and vpn
 * id into three parallel arrays and attaches a LocationListAdapter. A tap dismisses the dialog,
 * sets the location image, stores the vpn id, then asks the activity for VPN permission. The host
 * must be FreeVPN for the cast in onItemClick to succeed.
 */
package speed.vpnprivateinternet;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import speed.vpnprivateinternet.network.VpnConnector;
import speed.vpnprivateinternet.network.PanelManager;

public class ServerListDialog extends DialogFragment
        implements AdapterView.OnItemClickListener{

    private ListView listView;
    private String[] titles;
    private Integer[] icons;
    private Integer[] ids;
    private Intent broadcastIntent = new Intent("speed.vpnprivateinternet.BroadcastIntent");

    public ServerListDialog() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map is read by the keys 0 to size-1, so it must hold exactly those keys. For
        // example, three entries keyed 0, 1 and 2 give rows 0 to 2, but a gap makes get return
        // null and the loop throw.
        HashMap<Integer, PanelManager.VpnItem> hashMap = PanelManager.getInstance().getVpnList();
        int size = hashMap.size();

        titles = new String[size];
        icons = new Integer[size];
        ids = new Integer[size];

        for (int i = 0; i < size; i++) {
            titles[i] = hashMap.get(i).getName();
            icons[i] = hashMap.get(i).getFlagResId();
            ids[i] = hashMap.get(i).getVpnId();
        }

        LocationListAdapter adapter =
                new LocationListAdapter(getActivity(), titles, icons);
        // listView was assigned in onCreateView, which runs before this method.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment, null, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        // getDialog returns a dialog only when the fragment is shown as one, and the title call
        // below depends on that.
        Dialog dialog = getDialog();
        dialog.setTitle(R.string.choose_server);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        dismiss();
        FreeVPN activity = (FreeVPN) getActivity();
        // pos indexes the arrays built in onActivityCreated, since the adapter's rows follow the
        // same order.
        activity.setLocationImage(icons[pos]);

        // The chosen id is stored before the permission request, so it is already in place when
        // that step continues.
        VpnConnector.getInstance().setVpnId(ids[pos]);

        activity.requestVpnPermission();

    }
}
