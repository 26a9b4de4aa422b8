// Stand-in for MPAndroidChart, which the registries here do not serve: only the members the app
// calls, written from its calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    public void setMaxWidth(float maxWidth) { }
}
