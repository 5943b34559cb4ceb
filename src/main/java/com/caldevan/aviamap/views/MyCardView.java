/*
 * Card view that sets the same corner radius, elevation and margins, taken from dimension
 * resources, whichever constructor is used. The four values are read once and then kept in static
 * fields, which all instances share.
 */
package com.caldevan.aviamap.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.caldevan.aviamap.R;

public class MyCardView extends CardView {
    private static int sideMargin = -1;
    private static int verticalMargin = -1;
    private static float defaultElevation = -1;
    private static float cornerRadius = -1;

    public MyCardView (Context context) {
        super (context);
        init(context);
    }

    public MyCardView (Context context, AttributeSet attrs) {
        super (context, attrs);
        init(context);
    }

    public MyCardView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // -1 marks a value not yet read. The margins test for any value up to zero, so a zero
        // margin is read again for each card. Elevation and radius test for exactly -1, so zero is
        // cached after the first read.
        if (sideMargin <= 0) {
            sideMargin = context.getResources().getDimensionPixelOffset(R.dimen.cards_card_MarginSide);
        }
        if (verticalMargin <= 0) {
            verticalMargin = context.getResources().getDimensionPixelOffset(R.dimen.cards_card_MarginVertical);
        }
        if (defaultElevation == -1) {
            defaultElevation = context.getResources().getDimension(R.dimen.cards_card_Elevation);
        }
        if (cornerRadius == -1) {
            cornerRadius = context.getResources().getDimension(R.dimen.cards_card_CornerRadius);
        }
        setRadius(cornerRadius);
        setCardElevation(defaultElevation);

        // Each card fills its parent's width and wraps its height, with the side margin on left
        // and right and the vertical margin on top and bottom.
        MarginLayoutParams lp = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
        lp.setMargins(sideMargin, verticalMargin, sideMargin, verticalMargin);
        setLayoutParams(lp);
    }
}
