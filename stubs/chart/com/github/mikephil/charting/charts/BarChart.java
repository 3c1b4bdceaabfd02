// Stand-in for the chart library, written for this project: draws one bar per entry from zero,
// the data sets side by side in each x label's slot, with the values over the bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends Chart<BarData> {
    private boolean mDrawValues = true, mValueAbove = true;
    private int mMaxVisible = 100, mValueColor = Color.BLACK;
    private float mValueSize = 9f;

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public BarDataSet getDataSetByIndex(int index) { return mData.getDataSetByIndex(index); }
    public void setDrawYValues(boolean enabled) { mDrawValues = enabled; }
    public void setDrawValueAboveBar(boolean enabled) { mValueAbove = enabled; }

    /** Values are written only while the chart has at most this many entries. */
    public void setMaxVisibleValueCount(int count) { mMaxVisible = count; }
    public void setValueTextSize(float size) { mValueSize = size; }
    public void setValueTextColor(int color) { mValueColor = color; }

    /** No shadow is drawn behind the bars (the screen turns it off). */
    public void setDrawBarShadow(boolean enabled) { }

    /** Bars are drawn flat; there is no 3D look. */
    public void set3DEnabled(boolean enabled) { }

    /** The chart does not zoom. */
    public void setPinchZoom(boolean enabled) { }

    @Override
    protected float slot() { return (mRight - mLeft) / Math.max(1, mData.getXVals().size()); }

    @Override
    protected float px(int xIndex) { return mLeft + slot() * (xIndex + 0.5f); }

    @Override
    protected void drawData(Canvas c) {
        Paint p = getPaint(DATA), t = getPaint(LABEL);
        List<BarDataSet> sets = mData.getDataSets();
        int count = 0;
        for (BarDataSet s : sets) count += s.getYVals().size();
        t.setTextSize(mValueSize * mDensity);
        t.setColor(mValueColor);
        t.setTextAlign(Paint.Align.CENTER);
        p.setStyle(Paint.Style.FILL);
        for (int k = 0; k < sets.size(); k++) {
            BarDataSet s = sets.get(k);
            float bw = slot() * (1 - s.getBarSpacePercent() / 100), w = bw / sets.size();
            for (BarEntry e : s.getYVals()) {
                float x0 = px(e.getXIndex()) - bw / 2 + k * w, top = py(e.getVal()), zero = py(0);
                p.setColor(s.getColor());
                c.drawRect(x0, Math.min(top, zero), x0 + w, Math.max(top, zero), p);
                if (mDrawValues && count <= mMaxVisible) {
                    float ty = mValueAbove ? Math.min(top, zero) - 3 * mDensity : Math.min(top, zero) + t.getTextSize();
                    c.drawText(fmt(e.getVal()) + (mUnit.isEmpty() ? "" : " " + mUnit), x0 + w / 2, ty, t);
                }
            }
        }
        t.setTextSize(10 * mDensity);
    }
}
