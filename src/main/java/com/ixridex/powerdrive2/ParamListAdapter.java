package com.ixridex.powerdrive2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of a parameter editor. Each row has "ItemTitle", a switch ("ItemSwitch"), the value "Cur"
 * on a seek bar from "Min" to "Max", and an Apply button. A seek bar step is 0.1 for the "v" unit
 * and 0.5 for "hr". The switch, the seek bar and Apply carry the row position as their tag; the
 * switch's click goes to the activity's onSettingChange(View) and Apply's to onApply(View) (set in
 * the row layout).
 */
public class ParamListAdapter extends BaseAdapter {

    public interface ParamListener extends CompoundButton.OnCheckedChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
    }

    private final LayoutInflater inflater;
    private final ArrayList<Map<String, Object>> items;
    private final ParamListener listener;

    public ParamListAdapter(Context context, ArrayList<Map<String, Object>> items, ParamListener listener) {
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
                : inflater.inflate(R.layout.row_param_list, parent, false);
        final Map<String, Object> item = items.get(position);
        final String unit = (String) item.get("Unit");
        int stepsPerUnit = "hr".equals(unit) ? 2 : 10;
        float min = ((Number) item.get("Min")).floatValue();
        float max = ((Number) item.get("Max")).floatValue();
        float cur = ((Number) item.get("Cur")).floatValue();

        ((TextView) row.findViewById(R.id.row_title)).setText((String) item.get("ItemTitle"));
        final TextView valueText = row.findViewById(R.id.row_value);
        valueText.setText(formatValue(item.get("Cur"), unit));

        // Listeners are detached while recycled views are set, so binding reports nothing.
        Switch itemSwitch = row.findViewById(R.id.row_switch);
        itemSwitch.setOnCheckedChangeListener(null);
        itemSwitch.setChecked(Boolean.TRUE.equals(item.get("ItemSwitch")));
        itemSwitch.setTag(position);
        itemSwitch.setOnCheckedChangeListener(listener);

        SeekBar seekBar = row.findViewById(R.id.row_seek);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(Math.round((max - min) * stepsPerUnit));
        seekBar.setProgress(Math.round((cur - min) * stepsPerUnit));
        seekBar.setTag(position);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The listener stores the new value in the row's "Cur", which the label then shows.
                listener.onProgressChanged(seekBar, progress, fromUser);
                valueText.setText(formatValue(item.get("Cur"), unit));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        row.findViewById(R.id.row_apply).setTag(position);
        return row;
    }

    private static String formatValue(Object value, String unit) {
        return String.format(Locale.US, "%.1f %s", ((Number) value).floatValue(), unit);
    }
}
