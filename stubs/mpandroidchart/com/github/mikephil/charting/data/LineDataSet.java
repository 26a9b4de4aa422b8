// Stand-in for MPAndroidChart, which the registries here do not serve: only the members the app
// calls, written from its calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * One line: its entries, colour, width and whether a dot marks each entry. Values and curves are
 * not drawn: each line is straight from entry to entry.
 */
public class LineDataSet implements ILineDataSet {
    public enum Mode { CUBIC_BEZIER }

    private final List<Entry> entries;
    private int color = 0xFF000000;
    private float lineWidth = 1f;
    private boolean drawCircles = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    @Override public int getEntryCount() { return entries.size(); }
    @Override public Entry getEntryForIndex(int index) { return entries.get(index); }
    @Override public int getColor() { return color; }
    @Override public float getLineWidth() { return lineWidth; }
    @Override public boolean isDrawCirclesEnabled() { return drawCircles; }

    public void setColor(int color) { this.color = color; }
    public void setLineWidth(float width) { lineWidth = width; }

    public void setCircleColor(int color) { }
    public void setAxisDependency(YAxis.AxisDependency dependency) { }
    public void setMode(Mode mode) { }
    public void setDrawValues(boolean draw) { }
    public void setDrawCircles(boolean draw) { drawCircles = draw; }
    public void setDrawCircleHole(boolean draw) { }
}
