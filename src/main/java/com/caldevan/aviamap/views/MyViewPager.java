/*
 * Provides a ViewPager that sizes its height to its tallest child. Each child is measured with the
 * pager's width spec and an unspecified height, and the pager is then measured with an exact
 * height. A tallest height not above the threshold from oT.Graphics.cDP2PX(getContext(), 50) is
 * replaced by a fixed fallback, and the case is passed to oT.Logging as a warning and a Throwable.
 */
package com.caldevan.aviamap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import co.melvetro.ot.oT;

public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int mode = View.MeasureSpec.EXACTLY;
        if (getChildCount() > 0) {
            int maxHeight = 0;
            // use the height of the tallest child
            for (int i = 0; i < getChildCount(); i++) {

                View view = getChildAt(i);
                // An unspecified height spec lets each child report its natural height regardless
                // of the pager's own constraint.
                view.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                int height = view.getMeasuredHeight();
                if (height > maxHeight) {
                    maxHeight = height;
                }
            }
            // For example, children measuring 0 and 40 px give a maximum of 40, which uses the
            // fallback unless the threshold value is below 40.
            if (maxHeight > oT.Graphics.cDP2PX(getContext(), 50)) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, mode);
            }
            else {
                // fall back to a fixed height and report it
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(oT.Graphics.cDP2PX(getContext(), 630), mode);
                oT.Logging.log(Log.WARN, "ViewPager determined height below threshold. Child count: " + getChildCount() + "; Height: " + maxHeight + "px / " + oT.Graphics.cPX2DP(getContext(), maxHeight) + "dp");
                oT.Logging.recordException(new Throwable("View Pager determined height below threshold."));
            }
        } else {
            // With no children the incoming size is kept but forced to EXACTLY, so an AT_MOST spec
            // of 800 becomes EXACTLY 800.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
