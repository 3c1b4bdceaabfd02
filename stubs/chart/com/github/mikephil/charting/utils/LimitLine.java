// Stand-in for the chart library, written for this project: a horizontal reference line at a value.
package com.github.mikephil.charting.utils;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public class LimitLine {
    private final float mLimit;
    private int mLineColor = Color.RED;
    private float mLineWidth = 1f;
    private DashPathEffect mDash;

    public LimitLine(float limit) { mLimit = limit; }
    public float getLimit() { return mLimit; }
    public void setLineColor(int color) { mLineColor = color; }
    public int getLineColor() { return mLineColor; }
    /**
     * Kept unchanged here; the library clamps the width to 0.2–12 and converts it to pixels.
     */
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDash = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
    }

    public DashPathEffect getDashPathEffect() { return mDash; }
}
