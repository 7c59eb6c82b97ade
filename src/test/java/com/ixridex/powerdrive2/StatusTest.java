/*
 * Opens the status screen with the BLE device powered on and checks that the voltage, percentage
 * and temperature rows change text and icon as the device's readings change. Two hundred minutes
 * of readings are then run through Robolectric's clock, and the voltage chart's drawn lines are
 * counted in its 1 h and 3 h windows. Finally the chart is left and reopened to check that its
 * samples object is replaced again.
 */
package com.ixridex.powerdrive2;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** Status rows follow the device's readings; the voltage chart draws the last 1 h or 3 h of them. */
@Config(instrumentedPackages = "core") // AppState's clock is Robolectric's, so hours of readings pass at once
public class StatusTest extends OnDevice {

    /**
     * Compares the row text, and checks through the drawables' constant state that the row image
     * comes from the given resource.
     */
    private void assertRow(BaseActivity status, int position, String text, int icon) {
        assertEquals(text, this.<TextView>inRow(status, position, R.id.item_text).getText().toString());
        assertEquals(app.getDrawable(icon).getConstantState(),
                this.<ImageView>inRow(status, position, R.id.item_image).getDrawable().getConstantState());
    }

    /** Plot lines the chart draws (its grid is drawn filled, its curve stroked). */
    private static int curveLines(BaseActivity chart, int hoursButton) {
        // The hour buttons sit in the first child of the chart container's parent; index 0 picks
        // the 1 h window and index 1 the 3 h one.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) chart.findViewById(R.id.chart_container).getParent()).getChildAt(0);
        buttons.getChildAt(hoursButton).performClick();
        int[] lines = {0};
        ((ViewGroup) chart.findViewById(R.id.chart_container)).getChildAt(0).draw(new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                if (paint.getStyle() == Paint.Style.STROKE) lines[0]++;
            }
        });
        return lines[0];
    }

    @Test
    public void rowsFollowReadingsAndChartDrawsWindow() throws Exception {
        devices.ble.volts = 12.3f;
        BaseActivity status = fromHome(R.id.status_button);
        // A second of looper time lets the screen take in the readings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 12.3 v gives battery level 4, the starting 35% gives power level 2, and the temperature
        // row has no text and shows the low icon.
        assertRow(status, 0, "12.3v", R.drawable.battery_level_4);
        assertRow(status, 1, "35.0%", R.drawable.power_level_2);
        assertRow(status, 2, "", R.drawable.temp_low);

        devices.ble.volts = 11.8f;
        devices.ble.percent = 95f;
        devices.ble.tempF = 130f;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 11.8 v drops to battery level 0, 95% reaches power level 8, and 130 °F shows the high
        // icon.
        assertRow(status, 0, "11.8v", R.drawable.battery_level_0);
        assertRow(status, 1, "95.0%", R.drawable.power_level_8);
        assertRow(status, 2, "", R.drawable.temp_high);
        devices.ble.volts = 12.8f; // a full battery
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertRow(status, 0, "12.8v", R.drawable.battery_level_7);

        for (int minute = 0; minute < 200; minute++) { // one reading a minute; those over 3 h old are dropped
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        ActivityController<? extends Activity> voltage = openRow(status, 0);
        BaseActivity chart = (BaseActivity) voltage.get();
        // After 200 readings, the 1 h window draws 60 stroked lines and the 3 h window draws 180.
        assertEquals(60, curveLines(chart, 0));
        assertEquals(180, curveLines(chart, 1));

        View wave = ((ViewGroup) chart.findViewById(R.id.chart_container)).getChildAt(0);
        voltage.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The chart view's samples object as shown just after leaving the screen; the reload must
        // put a different object in its place.
        Object shown = ReflectionHelpers.getField(wave, "samples");
        voltage.restart().resume(); // back on the chart, its 3 s reload still runs
        runUntil(() -> ReflectionHelpers.getField(wave, "samples") != shown);
        assertNotSame(shown, ReflectionHelpers.getField(wave, "samples"));
    }
}
