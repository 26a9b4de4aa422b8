// Stand-in for MPAndroidChart, which the registries here do not serve: only the members the app
// calls, written from its calls.
package com.github.mikephil.charting.components;

/** The legend, which this chart never draws. */
public class Legend {
    public void setEnabled(boolean enabled) { }
}
