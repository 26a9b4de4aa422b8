// Stand-in for MPAndroidChart, which the registries here do not serve: only the members the app
// calls, written from its calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    /** Labels are always drawn at the bottom. */
    public void setPosition(XAxisPosition position) { }
}
