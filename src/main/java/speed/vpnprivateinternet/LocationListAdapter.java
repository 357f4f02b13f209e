/*
 * Supplies rows for the server list. Each row is inflated from location_list_item, with a title
 * and an optional flag icon taken from two parallel arrays at the same position. The titles array
 * sets the row count.
 */
package speed.vpnprivateinternet;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LocationListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] titles;
    private final Integer[] icons;

    public LocationListAdapter(Activity activity, String[] titles, Integer[] icons) {
        // This layout is only used by ArrayAdapter's own getView, which is overridden below with
        // location_list_item.
        super(activity, R.layout.drawer_list_item, titles);
        this.activity = activity;
        this.titles = titles;
        this.icons = icons;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rootView = inflater.inflate(R.layout.location_list_item, null, true);

        TextView textView = (TextView) rootView.findViewById(R.id.txt);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.img);

        textView.setText(titles[position]);

        // An id of 0 or less means no flag, and the ImageView keeps whatever the layout gives it.
        // A null entry would throw when it is unboxed.
        if (icons[position] > 0)
            imageView.setImageResource(icons[position]);
        return rootView;
    }
}
