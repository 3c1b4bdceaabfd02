// Stand-in for the chart library, written for this project: a labelled, coloured list of entries.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class DataSet<T extends Entry> {
    private final List<T> mYVals;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);

    /** Keeps the given list, so entries added later are drawn too. */
    public DataSet(List<T> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public void addEntry(T e) { mYVals.add(e); }
    public List<T> getYVals() { return mYVals; }
    public String getLabel() { return mLabel; }
    public void setColor(int color) { mColor = color; }
    public int getColor() { return mColor; }
}
