/*
 * Provides an abstract overlay control whose width depends on how much screen space is left
 * between two side widgets. At construction it inflates the subclass's binding, sets a target
 * width, lets the subclass initialise, and, outside the layout editor, refreshes the content and
 * applies the subclass's visibility decision. On each measure it recomputes the free width: if
 * that is below the target, the control takes the whole screen width, otherwise exactly the
 * target. getBaseline reports whether the target fits.
 */
package com.caldevan.aviamap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;

public abstract class OverlayControlView extends FrameLayout {

    protected Context context;
    private ViewBinding ui;
    private int targetWidth, screenWidth, availableWidth;


    public OverlayControlView(Context context) {
        super(context);
        initBase(context);
    }

    public OverlayControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBase(context);
    }

    public OverlayControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBase(context);
    }

    private void initBase(Context mContext) {
        this.context = mContext;
        // The binding is created before the subclass's init runs so init can reach the inflated
        // views.
        ui = inflateUi(mContext);
        targetWidth = oT.Graphics.cDP2PX(mContext, 450);
        init(mContext);
        if (!isInEditMode()) {
            updateViews();
            updateVisibility (shouldBeVisible());
        }
    }

    protected void updateVisibility (boolean be) {
        // GONE rather than INVISIBLE, so the hidden root takes no layout space.
        ui.getRoot().setVisibility (be ? VISIBLE : GONE);
    }

    // Returns 0 when there is not enough room for the target width
    @Override
    public int getBaseline() {
        return availableWidth >= targetWidth ? getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateAvailableWidth();
        int actualWidth = availableWidth < targetWidth ? screenWidth : targetWidth;
        // The width spec is always EXACTLY, overriding whatever width the parent offered; the
        // height spec passes through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    }
    private void updateAvailableWidth() {
        screenWidth = oT.Device.getScreenWidth(context);
        int maxWidgetItemWidth = context.getResources().getDimensionPixelSize(R.dimen.head_up_container_width) + oT.Graphics.cDP2PX(context, 10);
        int overlapLeeway = oT.Graphics.cDP2PX(context, 50);
        int spaceBetween = oT.Graphics.cDP2PX(context, 100);
        // Subtracts two side widgets and two gaps, each gap being the larger of the two spacings.
        // With screen 2000 px, widget width 400 and larger gap 250, the result is 2000 − 800 − 500
        // = 700; a target above 700 then makes the control use all 2000 px.
        availableWidth = screenWidth - (maxWidgetItemWidth * 2) - (Math.max(overlapLeeway, spaceBetween)*2);
    }
    protected abstract ViewBinding inflateUi (Context context );
    protected abstract void init (Context context);
    protected abstract boolean shouldBeVisible();
    protected abstract void updateViews();

}
