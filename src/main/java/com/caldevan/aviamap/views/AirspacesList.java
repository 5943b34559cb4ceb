package com.caldevan.aviamap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import co.melvetro.ot.oT;

/**
 * Vertical list that holds only AirspaceView children, so every child can be cast to AirspaceView.
 */
public class AirspacesList extends LinearLayout {

    //If limits are visible, then 1 separator between AirspaceClass and limits, and a second between limits and rest
    //If limits are not visible, only 1 needed, between Class and rest.
    private static final int ASP_LIMITS_PADDING_DP = 6;


    public AirspacesList(Context context) {
        this(context, null);
    }

    public AirspacesList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AirspacesList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
    }

    @Override
    public void addView(View child) {
        // Blocks generic views, because justifyWidths casts every child to AirspaceView.
        throw new RuntimeException("AirspacesList.addView(View) is not supported.");
    }

    public void addView (AirspaceView aV){
        super.addView(aV);
    }

    /**
     * A ConstraintLayout Flow measures a 0dp list at most as wide as the whole layout before it
     * gives it its column; the rows then take that width, so their names and remarks are measured
     * on one line each instead of wrapped letter by letter into a tall, empty list.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Gives all rows the widest class width and one shared guideline position, so the columns line
     * up. Call this after all rows are added.
     */
    public void justifyWidths(){
        boolean bShowLimits = false;
        int iMaxClassWidth = 0;
        int iMaxLimitsWidth = 0;
        for (int i = 0; i< getChildCount(); i++){
            AirspaceView aV = (AirspaceView) getChildAt(i);
            oT.Views.measureView(aV);
            int w = aV.ui.AirspaceClass.getMeasuredWidth();
            iMaxClassWidth = Math.max(iMaxClassWidth, w);

            // The first row decides whether limits are counted for every row, so mixing rows with
            // and without limits gives a wrong width.
            if (i==0) bShowLimits = aV.areLimitsVisible();
            if (bShowLimits) {
                w = aV.ui.AirspaceLimits.getMeasuredWidth();
                iMaxLimitsWidth = Math.max(iMaxLimitsWidth, w);
            }
        }
        // For example, class 40px, limits 120px and shown limits give 160px plus 12dp of padding.
        int w=iMaxLimitsWidth + iMaxClassWidth + oT.Graphics.cDP2PX(getContext(), ASP_LIMITS_PADDING_DP * (bShowLimits ? 2 : 1));

        for (int i = 0; i< getChildCount(); i++){
            AirspaceView aV = (AirspaceView) getChildAt(i);
           oT.Views.setWidth(aV.ui.AirspaceClass, iMaxClassWidth);
           aV.ui.guideline.setGuidelineBegin(w);
        }
    }
}
