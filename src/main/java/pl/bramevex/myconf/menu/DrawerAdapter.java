/*
 * ListView adapter for the navigation drawer. Position 0 is always the header, and positions from
 * 1 on map to the menu items shifted by one. Each kind of row is inflated from its own layout.
 */
package pl.bramevex.myconf.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.bramevex.efa2017.R;

public class DrawerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<DrawerMenuItem> items;
    private DrawerHeader header;

    public DrawerAdapter(LayoutInflater inflater, ArrayList<DrawerMenuItem> items, DrawerHeader header) {
        this.inflater = inflater;
        this.items = items;
        this.header = header;
    }

    @Override
    public int getCount() {
        // One extra row for the header: three items give a count of 4.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? header : items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled header and item views apart, so convertView always matches
        // the layout expected at a position.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and 1 is every item; both values must stay below getViewTypeCount.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.drawer_header, parent, false);
            // With no header, the inflated layout is shown unfilled.
            if (header != null) {
                ((TextView) convertView.findViewById(R.id.drawer_header_title)).setText(header.getTitle());
                ((ImageView) convertView.findViewById(R.id.drawer_header_icon)).setImageDrawable(header.getIcon());
            }
            return convertView;
        }
        if (convertView == null)
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
        // Position 2 reads items.get(1), the second menu item.
        DrawerMenuItem item = items.get(position - 1);
        ((TextView) convertView.findViewById(R.id.drawer_item_title)).setText(item.getTitle());
        ((ImageView) convertView.findViewById(R.id.drawer_item_icon)).setImageResource(item.getIconRes());
        return convertView;
    }
}
