// Stand-in for MPAndroidChart, which the registries here do not serve: only the members the app
// calls, written from its calls.
package com.github.mikephil.charting.components;

/** A chart's description text, which this chart never draws. */
public class Description {
}
