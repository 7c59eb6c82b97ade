package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ixridex.powerdrive2.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the phone alarm list. Each row shows what its map holds: "ItemTitle", a switch
 * ("ItemSwitch"), a tone check mark ("ItemChecked") or a note ("ItemText"). The switch's tag is
 * the row position. Neither the switch nor the check mark takes focus, and the check mark takes no
 * taps, so taps on a tone row reach the list.
 */
public class AlarmListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Map<String, Object>> items;
    private final CompoundButton.OnCheckedChangeListener listener;

    public AlarmListAdapter(Context context, ArrayList<Map<String, Object>> items,
                            CompoundButton.OnCheckedChangeListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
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
                : inflater.inflate(R.layout.row_alarm_list, parent, false);
        Map<String, Object> item = items.get(position);

        showText((TextView) row.findViewById(R.id.row_title), item.get("ItemTitle"));
        showText((TextView) row.findViewById(R.id.row_text), item.get("ItemText"));

        RadioButton check = (RadioButton) row.findViewById(R.id.row_check);
        Object toneChecked = item.get("ItemChecked");
        check.setVisibility(toneChecked != null ? View.VISIBLE : View.GONE);
        check.setChecked(Boolean.TRUE.equals(toneChecked));

        Switch itemSwitch = (Switch) row.findViewById(R.id.row_switch);
        Object checked = item.get("ItemSwitch");
        // The listener is detached while the recycled switch is set, so binding reports nothing.
        itemSwitch.setOnCheckedChangeListener(null);
        itemSwitch.setVisibility(checked != null ? View.VISIBLE : View.GONE);
        itemSwitch.setChecked(Boolean.TRUE.equals(checked));
        itemSwitch.setTag(position);
        itemSwitch.setOnCheckedChangeListener(listener);
        return row;
    }

    private static void showText(TextView view, Object text) {
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        view.setText(text != null ? text.toString() : "");
    }
}
