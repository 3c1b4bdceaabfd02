// Stand-in for the chart library, written for this project: colours and labels of the data sets.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class Legend {
    private final int[] mColors;
    private final String[] mLabels;
    private int mTextColor = Color.BLACK;

    public Legend(int[] colors, String[] labels) {
        mColors = colors;
        mLabels = labels;
    }

    /** The array the chart draws from, so a colour written into it shows. */
    public int[] getColors() { return mColors; }
    public String[] getLabels() { return mLabels; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
}
