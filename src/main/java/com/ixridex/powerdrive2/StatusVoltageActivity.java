/*
 * Charts recent battery voltage samples as a line over a time axis of one or more hours. A timer
 * thread reloads samples from appState every 3 s and posts them to the UI thread, where
 * WaveView.setData stores them and requests a redraw; showWave switches the window length from a
 * tapped view's tag. onDraw paints the axes and ticks through drawGrid, then joins the samples
 * found in the window with straight segments. The hours field is shared by the timer task and
 * showWave, so a window change is used by the next reload.
 */
package com.ixridex.powerdrive2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import core.AppState;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StatusVoltageActivity extends BaseActivity {

    /**
     * Custom chart view. samples maps time keys to Short readings that the y scale treats as
     * tenths of a volt, and windowHours sets how many hours the x axis spans.
     */
    private static class WaveView extends View {

        private Map samples = null;
        private int windowHours = 1;
        private Paint paint;

        public WaveView(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setARGB(0xff, 0x39, 0xa9, 0xc6);
            paint.setStrokeWidth(1);
            paint.setTextSize(20);
        }

        /**
         * Paints a black background, the voltage axis with five labelled ticks and half ticks, and
         * the time axis with hour ticks plus minor ticks for one or three hour windows. The origin
         * sits 45 px from the left and 40 px above the bottom, and both axes keep a 100 px margin,
         * so onDraw can rebuild the same geometry.
         */
        private void drawGrid(Canvas canvas) {

            float width = this.getWidth();
            float height = this.getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff000000);
            canvas.drawRect(new RectF(0, 0, width, height), paint);

            float margin = 100;
            float x0 = 45;
            float y0 = height - 40;

            paint.setARGB(0xff, 0x39, 0xa9, 0xc6);
            // side_len is one fifth of the usable height. Each major y tick stands for 2 V, from
            // 8V at one side_len above the origin to 16V at five, so the origin itself is 6 V.
            float side = height - margin;
            float side_len = side / 5;

            float side_long = width - margin;
            // side_long_len is the width of one hour on the x axis.
            float side_long_len = side_long / windowHours;

            canvas.drawLine(x0, y0, x0, y0 - (height - 70), paint);
            canvas.drawLine(x0 - 3, y0 - (height - 76), x0, y0 - (height - 70), paint);
            canvas.drawLine(x0 + 3, y0 - (height - 76), x0, y0 - (height - 70), paint);
            canvas.drawText("Voltage", 15, 20, paint);

            for (int i = 0; i < 5; ++i) {
                canvas.drawText(String.format("%dV", 8 + i * 2), 8, y0 - (i + 1) * side_len + 8, paint);
                canvas.drawLine(x0, y0 - (i + 1) * side_len, x0 + 10, y0 - (i + 1) * side_len, paint);
                canvas.drawLine(x0, y0 - (i + 1) * side_len + (side_len / 2), x0 + 5, y0 - (i + 1) * side_len + (side_len / 2), paint);
            }

            canvas.drawText("time", width - 40, y0 + 20, paint);
            canvas.drawLine(x0, y0, width - 20, y0, paint);
            canvas.drawLine(width - 26, y0 - 3, width - 20, y0, paint);
            canvas.drawLine(width - 26, y0 + 3, width - 20, y0, paint);

            for (int i = 0; i < windowHours; ++i) {
                float x = x0 + (i + 1) * side_long_len;
                canvas.drawText(String.format("%d'", i + 1), x - 6, y0 + 26, paint);
                canvas.drawLine(x, y0, x, y0 + 8, paint);
            }
            // A one hour window gets 11 minor ticks at twelfths of the hour, labelled 5" to 55"; a
            // twelfth tick would fall on the 1' tick.
            if (windowHours == 1) {
                for (int i = 0; i < 11; ++i) {
                    float x = x0 + side_long_len / 12 * (i + 1);
                    canvas.drawText(String.format("%d\"", 5 * (i + 1)), x - 10, y0 + 26, paint);
                    canvas.drawLine(x, y0, x, y0 + 5, paint);
                }
            } else if (windowHours == 3) {
                // A three hour window gets quarter-hour ticks in each hour but labels only the
                // middle one: 30" in the first hour, then 1'30" and 2'30". Any other window length
                // gets hour ticks only.
                for (int j = 0; j < windowHours; ++j) {
                    for (int i = 0; i < 3; ++i) {
                        float x = side_long_len * j + (x0 + side_long_len / 4 * (i + 1));
                        if (i == 1) {
                            if (j == 0) {
                                canvas.drawText(String.format("%d\"", 15 * (i + 1)), x - 10, y0 + 26, paint);
                            } else {
                                canvas.drawText(String.format("%d'%d\"", j, 15 * (i + 1)), x - 10, y0 + 26, paint);
                            }
                        }
                        canvas.drawLine(x, y0, x, y0 + 5, paint);
                    }
                }
            }
        }

        /**
         * invalidate schedules onDraw with the new samples and window, so this must run on the UI
         * thread.
         */
        public void setData(Map samples, int windowHours) {
            this.samples = samples;
            this.windowHours = windowHours;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {

            float width = this.getWidth();
            float height = this.getHeight();
            float margin = 100;
            float sx = 45;
            float x0 = sx;
            float y0 = height - 40;
            // ex - x0 equals width - margin, the same span drawGrid divides into hours, so the
            // trace and the ticks line up.
            float ex = sx + width - margin;
            float side = height - margin;
            float side_len = side / 5;

            drawGrid(canvas);

            if (samples == null) return;

            // vlen is one reading unit, 20 units per 2 V tick. For example, a reading of 125 sits
            // 65 units, or 3.25 ticks, above the origin: a quarter of the way from 12V to 14V.
            float vlen = side_len / 20;
            // wlen is the width of one time step; the window holds windowHours * 60 steps ending
            // at currentTime.
            float wlen = (ex - x0) / (windowHours * 60);
            long now = AppState.getInstance().currentTime;
            long start = now - windowHours * 60;
            int last_v = 0;

            // Finds the earliest sample in the window and moves start to it, so the trace begins
            // at x0 with that reading rather than at the window's left edge. t is boxed as a Long
            // for the lookup, so only a map with Long keys can match.
            for (int i  = 0; i <= windowHours * 60; ++i) {
                long t = i + start;
                if (samples.containsKey(t)) {
                    Short v = (Short) samples.get(t);
                    start = t;
                    last_v = v;
                    break;
                }
            }
            paint.setStyle(Paint.Style.STROKE);

            float last_y = y0 - (last_v - 60) * vlen;
            float last_x = x0;
            // Each later sample found within windowHours * 60 steps of the new start is joined to
            // the previous one. Steps with no sample are skipped, so a gap is bridged by one
            // straight segment.
            for (int i = 1; i <= windowHours * 60; ++i) {
                long t = i + start;
                if (samples.containsKey(t)) {
                    Short v = (Short) samples.get(t);
                    float x = x0 + i * wlen;
                    float y = y0 - (v - 60) * vlen;
                    canvas.drawLine(last_x, last_y, x, y, paint);
                    last_y = y;
                    last_x = x;
                }
            }
        }

    }

    private WaveView waveView;
    Timer refreshTimer;
    /**
     * The current window length in hours, read by the timer task and changed by showWave.
     */
    int hours = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContent(R.layout.activity_status_voltage);
        titleView.setText("VOLTAGE");
        RelativeLayout chartContainer = findViewById(R.id.chart_container);
        waveView = new WaveView(this);
        chartContainer.addView(waveView);

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Samples load on the timer's thread; only setData is posted to the UI thread,
                // because the view must be touched there.
                final Map samples = appState.loadSamples(hours);
                StatusVoltageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waveView.setData(samples, hours);
                    }
                });
            }
        };
        // A daemon timer whose first run comes after 100 ms, then one every 3000 ms.
        refreshTimer = new Timer(true);
        refreshTimer.schedule(task, 100, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic reload once the screen is closed, so the chart keeps refreshing when
        // the user comes back to it.
        refreshTimer.cancel();
    }

    /**
     * Expects a view whose tag is a whole-number string of hours, such as "3"; a non-numeric tag
     * throws NumberFormatException. It reloads at once on the UI thread instead of waiting for the
     * next timer run.
     */
    public void showWave(View view) {
        String tag = (String) view.getTag();
        hours = Integer.parseInt(tag);
        Map samples = appState.loadSamples(hours);
        waveView.setData(samples, hours);
    }
}
