/*
 * Provides a scroll view that, after its first global layout, works out whether its first child
 * overflows it vertically or horizontally and reports both flags to a listener. The layout
 * callback removes itself, so the flags reflect only that first pass. A listener set before the
 * pass is called from the callback; one set afterwards is called at once with the stored flags.
 * Focus changes never scroll the view.
 */
package com.caldevan.aviamap.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    public interface OnScrollableListener {
        void onLayedOut(boolean bVerticallyScrollable, boolean bHorizontallyScrollable);
    }

    private OnScrollableListener listener = null;
    private boolean bScrollableVertical = false;
    private boolean bScrollableHorizontal = false;
    private boolean bLayedOut = false;

    public MyScrollView(Context context) {
        super(context);
        init();
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        MyScrollView scrollview = this;
        ViewTreeObserver vto = scrollview.getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollview.getViewTreeObserver().removeOnGlobalLayoutListener (this);
                View child = scrollview.getChildAt (0);
                // Counts the scroll view's padding against its own size and expects at least one
                // child. For example, height 500 with padding 10 and 10 and a child 600 tall gives
                // 500 < 620, so it can scroll vertically.
                bScrollableVertical = scrollview.getHeight() < child.getHeight() + scrollview.getPaddingTop() + scrollview.getPaddingBottom();
                bScrollableHorizontal = scrollview.getWidth() < child.getWidth() + scrollview.getPaddingLeft() + scrollview.getPaddingRight();
                bLayedOut = true;
                if (listener != null) {
                    listener.onLayedOut(bScrollableVertical, bScrollableHorizontal);
                }
            }
        });
    }

    public void setListener (OnScrollableListener listener) {
        this.listener = listener;
        // Replays the stored result so a listener attached after layout still gets a call.
        if (bLayedOut) {
            listener.onLayedOut(bScrollableVertical, bScrollableHorizontal);
        }
    }

    @Override // Suppress unwanted scrollToDescendant() in ScrollView when moving focus
    protected int computeScrollDeltaToGetChildRectOnScreen (Rect rect) {
        return 0;
    }

}
