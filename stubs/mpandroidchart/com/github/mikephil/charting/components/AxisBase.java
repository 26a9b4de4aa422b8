// Stand-in for MPAndroidChart, which the registries here do not serve: only the members the app
// calls, written from its calls.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * An axis: its range (NaN where the data decides), its labels and their look.
 */
public class AxisBase {
    public boolean enabled = true;
    public boolean drawLabels = true;
    public int textColor = 0xFF000000;
    public float textSize = 10f;
    public Typeface typeface;
    public float minimum = Float.NaN;
    public float maximum = Float.NaN;
    public int labelCount = 6;
    public boolean forceLabelCount;
    public ValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setDrawLabels(boolean drawLabels) { this.drawLabels = drawLabels; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextSize(float size) { textSize = size; }
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }
    public void setAxisMinimum(float minimum) { this.minimum = minimum; }
    public void setAxisMaximum(float maximum) { this.maximum = maximum; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabelCount = force;
    }

    // The look of grid and axis lines, which this chart does not draw
    public void setDrawGridLines(boolean draw) { }
    public void setDrawAxisLine(boolean draw) { }
    public void setGridColor(int color) { }
    public void setGridDashedLine(DashPathEffect effect) { }
    public void setXOffset(float offset) { }
}
