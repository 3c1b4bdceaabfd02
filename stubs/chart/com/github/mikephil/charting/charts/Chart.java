// Stand-in for the chart library, written for this project: the view that draws axes, labels,
// limit lines and legend around the data a LineChart or BarChart draws.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.LimitLine;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.List;
import java.util.Locale;

/**
 * Draws the whole chart in onDraw and leaves the series to a subclass. With no data, or only empty
 * data sets, it just writes "No chart data". Otherwise it picks the y range, sizes the content box
 * from the widest y label and the legend, then draws grid, axis labels, border, limit lines, the
 * subclass's drawData and the legend, in that order. px, slot and py turn indices and values into
 * screen positions inside that box; py puts mMin on mBottom and mMax on mTop. Unlike the library,
 * which draws the description and calls the listener on taps, both setters here are ignored.
 */
public abstract class Chart<D extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    /** getPaint indices: grid, grid background, border, data, labels, info (no data). */
    static final int GRID = 0, GRID_BG = 1, BORDER = 2, DATA = 3, LABEL = 4, INFO = 5;

    protected D mData;
    private final XLabels mXLabels = new XLabels();
    private final YLabels mYLabels = new YLabels();
    private Legend mLegend = new Legend(new int[0], new String[0]);
    private final Paint[] mPaints = new Paint[6];
    private float[] mYRange;
    protected String mUnit = "";
    private boolean mDrawLegend = true, mGridBg = true, mHGrid = true, mVGrid = true, mBorder = true;
    protected final float mDensity;
    /** Content area and y range of the last draw. */
    protected float mLeft, mTop, mRight, mBottom, mMin, mMax;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        int[] colors = { Color.LTGRAY, Color.rgb(240, 240, 240), Color.BLACK, Color.BLACK, Color.BLACK, Color.GRAY };
        for (int i = 0; i < mPaints.length; i++) {
            mPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaints[i].setColor(colors[i]);
            mPaints[i].setTextSize(10 * mDensity);
        }
        mPaints[BORDER].setStyle(Paint.Style.STROKE);
    }

    /** Shows the data and takes the legend's colours and labels from its data sets. */
    public void setData(D data) {
        mData = data;
        List<? extends DataSet<? extends Entry>> sets = data.getDataSets();
        int[] colors = new int[sets.size()];
        String[] labels = new String[sets.size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = sets.get(i).getColor();
            labels[i] = sets.get(i).getLabel();
        }
        mLegend = new Legend(colors, labels);
        invalidate();
    }

    public D getData() { return mData; }

    /** Drops the data and the set y range; the chart shows the no-data text. */
    public void clear() {
        mData = null;
        mYRange = null;
        invalidate();
    }

    /** Fixes the y axis to min..max, widened only to keep limit lines in view. */
    public void setYRange(float min, float max, boolean invalidate) {
        mYRange = new float[] { min, max };
        if (invalidate) invalidate();
    }

    public XLabels getXLabels() { return mXLabels; }
    public YLabels getYLabels() { return mYLabels; }
    public Legend getLegend() { return mLegend; }
    public Paint getPaint(int which) { return mPaints[which]; }
    public void setUnit(String unit) { mUnit = unit; }
    /** No description is drawn (the screens set none). */
    public void setDescription(String desc) { }
    public void setDrawLegend(boolean enabled) { mDrawLegend = enabled; }
    public void setDrawGridBackground(boolean enabled) { mGridBg = enabled; }
    public void setDrawHorizontalGrid(boolean enabled) { mHGrid = enabled; }
    public void setDrawVerticalGrid(boolean enabled) { mVGrid = enabled; }
    public void setDrawBorder(boolean enabled) { mBorder = enabled; }
    /** Taps select nothing here (the one screen's callbacks are empty), so the listener is not kept. */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { }

    /** Screen x of an x index; width of one bar slot (0 for points); the data itself. */
    protected abstract float px(int xIndex);
    protected abstract float slot();
    protected abstract void drawData(Canvas c);

    protected float py(float val) {
        return mBottom - (val - mMin) / (mMax - mMin) * (mBottom - mTop);
    }

    protected String fmt(float v) {
        return v == Math.round(v) || Math.abs(v) >= 100 ? String.valueOf(Math.round(v))
                : String.format(Locale.US, "%.1f", v);
    }

    private boolean empty() {
        if (mData != null) for (DataSet<? extends Entry> s : mData.getDataSets()) if (!s.getYVals().isEmpty()) return false;
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float d = mDensity, w = getWidth(), h = getHeight();
        Paint info = mPaints[INFO], text = mPaints[LABEL];
        if (empty()) {
            info.setTextAlign(Paint.Align.CENTER);
            c.drawText("No chart data", w / 2, h / 2, info);
            return;
        }
        // Without a set range the axis spans the data and zero; limit lines always stay in view.
        mMin = mMax = 0;
        if (mYRange != null) {
            mMin = mYRange[0];
            mMax = mYRange[1];
        } else for (DataSet<? extends Entry> s : mData.getDataSets()) for (Entry e : s.getYVals()) {
            mMin = Math.min(mMin, e.getVal());
            mMax = Math.max(mMax, e.getVal());
        }
        for (LimitLine l : mData.getLimitLines()) {
            mMin = Math.min(mMin, l.getLimit());
            mMax = Math.max(mMax, l.getLimit());
        }
        if (mMax <= mMin) mMax = mMin + 1;
        int n = Math.max(2, mYLabels.getLabelCount());
        String[] yl = new String[n];
        float labelW = 0, th = text.getTextSize();
        for (int i = 0; i < n; i++) {
            yl[i] = fmt(mMin + i * (mMax - mMin) / (n - 1)) + (mUnit.isEmpty() ? "" : " " + mUnit);
            labelW = Math.max(labelW, text.measureText(yl[i]));
        }
        mLeft = labelW + 8 * d;
        mRight = w - 10 * d;
        mTop = th + 6 * d;
        mBottom = h - th - 6 * d - (mDrawLegend ? th + 8 * d : 0);
        if (mGridBg) c.drawRect(mLeft, mTop, mRight, mBottom, mPaints[GRID_BG]);
        text.setColor(mYLabels.getTextColor());
        text.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < n; i++) {
            float y = py(mMin + i * (mMax - mMin) / (n - 1));
            c.drawText(yl[i], mLeft - 4 * d, y + th / 3, text);
            if (mHGrid) c.drawLine(mLeft, y, mRight, y, mPaints[GRID]);
        }
        // x labels under the content, every step-th one so that they do not overlap
        List<String> xs = mData.getXVals();
        float maxW = 0;
        for (String s : xs) maxW = Math.max(maxW, text.measureText(s));
        int step = Math.max(1, (int) Math.ceil((maxW + 4 * d) * xs.size() / (mRight - mLeft)));
        boolean center = mXLabels.isCenterXLabelText();
        text.setColor(mXLabels.getTextColor());
        text.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < xs.size(); i += step) {
            float lw = text.measureText(xs.get(i)), lx = center ? px(i) - lw / 2 : px(i) - slot() / 2;
            c.drawText(xs.get(i), Math.max(0, Math.min(w - lw, lx)), mBottom + th + 4 * d, text);
            if (mVGrid) c.drawLine(px(i), mTop, px(i), mBottom, mPaints[GRID]);
        }
        if (mBorder) c.drawRect(mLeft, mTop, mRight, mBottom, mPaints[BORDER]);
        Paint p = mPaints[DATA];
        for (LimitLine l : mData.getLimitLines()) {
            float y = py(l.getLimit());
            p.setStyle(Paint.Style.STROKE);
            p.setColor(l.getLineColor());
            p.setStrokeWidth(l.getLineWidth() * d);
            p.setPathEffect(l.getDashPathEffect());
            c.drawLine(mLeft, y, mRight, y, p);
            text.setColor(l.getLineColor());
            text.setTextAlign(Paint.Align.RIGHT);
            c.drawText(fmt(l.getLimit()), mRight - 2 * d, y - 4 * d, text);
        }
        p.setPathEffect(null);
        drawData(c);
        float y = h - 4 * d, x = 4 * d;
        if (mDrawLegend) {
            text.setColor(mLegend.getTextColor());
            text.setTextAlign(Paint.Align.LEFT);
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < mLegend.getColors().length; i++) {
                p.setColor(mLegend.getColors()[i]);
                c.drawRect(x, y - th * 0.8f, x + th * 0.8f, y, p);
                String label = String.valueOf(mLegend.getLabels()[i]);
                c.drawText(label, x + th, y, text);
                x += th * 2 + text.measureText(label);
            }
        }
    }
}
