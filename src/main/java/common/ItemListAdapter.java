package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ixridex.powerdrive2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows of the Settings list. Each row shows "ItemTitle" and, where its map holds them, a switch
 * ("ItemSwitch"), a state mark ("ItemMark") and a description ("ItemText"). The switch's tag is
 * the row position, and the switch never takes focus, so taps on the row still reach the list.
 */
public class ItemListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<? extends Map<String, Object>> items;
    private final CompoundButton.OnCheckedChangeListener listener;
    private final int layout;

    public ItemListAdapter(Context context, ArrayList<HashMap<String, Object>> items,
                           CompoundButton.OnCheckedChangeListener listener) {
        this(context, items, listener, R.layout.row_item_list);
    }

    /** Rows of the given layout, which holds row_title, row_text and row_switch. */
    protected ItemListAdapter(Context context, ArrayList<? extends Map<String, Object>> items,
                              CompoundButton.OnCheckedChangeListener listener, int layout) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : inflater.inflate(layout, parent, false);
        Map<String, Object> item = items.get(position);

        showText((TextView) row.findViewById(R.id.row_title), item.get("ItemTitle"));
        showText((TextView) row.findViewById(R.id.row_text), item.get("ItemText"));
        showMark(row, item);

        Switch itemSwitch = row.findViewById(R.id.row_switch);
        Object checked = item.get("ItemSwitch");
        // The listener is detached while the recycled switch is set, so binding reports nothing.
        itemSwitch.setOnCheckedChangeListener(null);
        itemSwitch.setVisibility(checked != null ? View.VISIBLE : View.GONE);
        itemSwitch.setChecked(Boolean.TRUE.equals(checked));
        itemSwitch.setTag(position);
        itemSwitch.setOnCheckedChangeListener(listener);
        return row;
    }

    /** Shows the row's state mark ("ItemMark"). */
    protected void showMark(View row, Map<String, Object> item) {
        showText((TextView) row.findViewById(R.id.row_mark), item.get("ItemMark"));
    }

    private static void showText(TextView view, Object text) {
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        view.setText(text != null ? text.toString() : "");
    }
}
