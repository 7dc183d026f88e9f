/*
 * Draws a bar chart of motion density along an archive, one bar per entry. The key's distance from
 * the first key sets the x position, and the value relative to the largest value sets the height.
 * setData stores the data and size but does not redraw; drawView or cleanView triggers the redraw.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Map;
import java.util.TreeMap;

/**
 * The motion density of an archive under ArchivePlayer's seek bar: one bar per point of the
 * archive's meta data (key = position, value = density), scaled into width x height.
 */
public class DensityChartView extends View {

    public Map<Integer, Integer> data = new TreeMap<Integer, Integer>();
    public int chartWidth, chartHeight;
    public Paint paint = new Paint();

    public DensityChartView(Context context) {
        super(context);
        paint.setColor(Color.parseColor("#FB8C00"));
    }

    public void cleanView() {
        data = new TreeMap<Integer, Integer>();
        invalidate();
    }

    public void setData(Map<Integer, Integer> data, int width, int height) {
        // Copied into a TreeMap so keys are sorted for firstKey and lastKey, and later changes to
        // the caller's map don't affect the chart.
        this.data = new TreeMap<Integer, Integer>(data);
        chartWidth = width;
        chartHeight = height;
    }

    public void drawView(Context context) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty() || chartWidth <= 0 || chartHeight <= 0)
            return;
        int first = ((TreeMap<Integer, Integer>) data).firstKey();
        int last = ((TreeMap<Integer, Integer>) data).lastKey();
        // Starting at 1 keeps the height division safe when every value is 0 or negative.
        int max = 1;
        for (int v : data.values())
            max = Math.max(max, v);
        // A single key gives a span of 1 instead of 0. Keys 0 to 100 give a span of 100.
        float span = Math.max(1, last - first);
        // Keys 0 to 100 with chartWidth 202 give 202 / 101 = 2 px per bar, never less than 1.
        float barWidth = Math.max(1f, chartWidth / (span + 1));
        float bottom = getHeight() - getPaddingBottom();
        for (Map.Entry<Integer, Integer> e : data.entrySet()) {
            // The last bar ends exactly at chartWidth. With the numbers above, key 50 lands at 50
            // × 200 / 100 = 100.
            float x = (e.getKey() - first) * (chartWidth - barWidth) / span;
            // Bars grow upward from the bottom padding. A value of half the maximum fills half of
            // chartHeight.
            float h = chartHeight * e.getValue() / (float) max;
            canvas.drawRect(x, bottom - h, x + barWidth, bottom, paint);
        }
    }
}
