package common;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ixridex.powerdrive2.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the phone alarm list. Each row shows what its map holds: "ItemTitle", a switch
 * ("ItemSwitch"), a tone check mark ("ItemChecked") or a note ("ItemText"). The switch's tag is
 * the row position. Neither the switch nor the check mark takes focus, and the check mark takes no
 * taps, so taps on a tone row reach the list.
 */
public class AlarmListAdapter extends ItemListAdapter {

    public AlarmListAdapter(Context context, ArrayList<Map<String, Object>> items,
                            CompoundButton.OnCheckedChangeListener listener) {
        super(context, items, listener, R.layout.row_alarm_list);
    }

    /** The tone check mark in place of a state mark. */
    @Override
    protected void showMark(View row, Map<String, Object> item) {
        RadioButton check = row.findViewById(R.id.row_check);
        Object toneChecked = item.get("ItemChecked");
        check.setVisibility(toneChecked != null ? View.VISIBLE : View.GONE);
        check.setChecked(Boolean.TRUE.equals(toneChecked));
    }
}
