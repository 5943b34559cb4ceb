// Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart, not served by any
// registry this build uses): the horizontal axis, labelled above or below the plot.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition pos) {
        position = pos;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
