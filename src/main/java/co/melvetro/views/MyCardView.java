/*
 * Card view that fills in margins, corner radius and elevation from dimension resources wherever
 * the layout XML leaves them unset. The default values live in static fields, so they are shared
 * by every instance and loaded by the first card that needs them. Each constructor runs init,
 * which records which margins the XML declared and applies the radius and elevation.
 * setLayoutParams then fills only the margins that were not declared, and getLayoutParams creates
 * default margin params when the view has none yet.
 */
package co.melvetro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import co.melvetro.ot.oT;

/**
 * CardView that applies default margins, corner radius and elevation when they are not set from XML.
 */
public class MyCardView extends CardView
{
    /**
     * A value of -1 marks a field that has not been loaded yet. The margins are checked with <= 0
     * in init, so a resource value of 0 is read again on every construction; the floats are
     * compared with exactly -1.
     */
    private static float defaultCornerRadius = -1f;
    private static float defaultElevation = -1f;
    private static int sideMargin = -1;
    private static int verticalMargin = -1;

    /**
     * These flags are set only when attributes are supplied. Each flag is true when the XML
     * declared that margin, and setLayoutParams then leaves that margin alone.
     */
    private boolean hasLeftMargin = false;
    private boolean hasRightMargin = false;
    private boolean hasTopMargin = false;
    private boolean hasBottomMargin = false;

    // constructors
    public MyCardView(@NonNull Context context)
    {
        super(context);
        init(context, null);
    }

    public MyCardView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public MyCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        //Load default values from resources
        if (sideMargin <= 0)
        {
            sideMargin = context.getResources().getDimensionPixelOffset(co.melvetro.ot.R.dimen.cards_card_MarginSide);
        }

        if (verticalMargin <= 0)
        {
            verticalMargin = context.getResources().getDimensionPixelOffset(co.melvetro.ot.R.dimen.cards_card_MarginVertical);
        }

        if (defaultElevation == -1f)
        {
            defaultElevation = context.getResources().getDimension(co.melvetro.ot.R.dimen.cards_card_Elevation);
        }

        if (defaultCornerRadius == -1f)
        {
            defaultCornerRadius = context.getResources().getDimension(co.melvetro.ot.R.dimen.cards_card_CornerRadius);
        }

        //Set default background color to card color
        setCardBackgroundColor(oT.getThemeColor(context, androidx.cardview.R.attr.cardBackgroundColor));

        if (attrs != null)
        {
            //Require all attributes of interest
            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs,
                    new int[]{
                            android.R.attr.layout_margin,
                            android.R.attr.layout_marginLeft,
                            android.R.attr.layout_marginTop,
                            android.R.attr.layout_marginRight,
                            android.R.attr.layout_marginBottom,
                            android.R.attr.layout_marginStart,
                            android.R.attr.layout_marginEnd,
                            androidx.cardview.R.attr.cardCornerRadius,
                            androidx.cardview.R.attr.cardElevation
                    });

            //Check for predefined right and left margins
            hasLeftMargin = typedArray.hasValue(0) ||
                            typedArray.hasValue(1) ||
                            typedArray.hasValue(5);

            hasRightMargin = typedArray.hasValue(0) ||
                             typedArray.hasValue(3) ||
                             typedArray.hasValue(6);

            hasTopMargin = typedArray.hasValue(0) ||
                           typedArray.hasValue(2);

            hasBottomMargin = typedArray.hasValue(0) ||
                              typedArray.hasValue(4);

            //Get card corner radius and elevation
            setRadius(typedArray.getDimension(7, defaultCornerRadius));
            setCardElevation(typedArray.getDimension(8, defaultElevation));

            // The typed array must not be used after this call.
            typedArray.recycle();
        }
        else
        {
            setRadius(defaultCornerRadius);
            setCardElevation(defaultElevation);
        }
    }

    private MarginLayoutParams getDefaultMarginParams()
    {
        // The new params go through this class's setLayoutParams, so later getLayoutParams calls
        // return them instead of building new ones.
        MarginLayoutParams marginLayoutParams = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        marginLayoutParams.setMargins(sideMargin, verticalMargin, sideMargin, verticalMargin);
        setLayoutParams(marginLayoutParams);

        return marginLayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams()
    {
        ViewGroup.LayoutParams params = super.getLayoutParams();
        // This path is taken before a parent has assigned params, and it avoids returning null.
        if (params == null) return getDefaultMarginParams();

        return params;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        if (params instanceof MarginLayoutParams)
        {
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) params;

            // A margin is filled only when the XML did not declare it and its current value is <=
            // 0. For example, leftMargin 0 becomes sideMargin, while leftMargin 12 is kept;
            // negative values are also replaced.
            if (!hasLeftMargin && marginLayoutParams.leftMargin <= 0)
            {
                marginLayoutParams.leftMargin = sideMargin;
            }
            if (!hasRightMargin && marginLayoutParams.rightMargin <= 0)
            {
                marginLayoutParams.rightMargin = sideMargin;
            }
            if (!hasTopMargin && marginLayoutParams.topMargin <= 0)
            {
                marginLayoutParams.topMargin = verticalMargin;
            }
            if (!hasBottomMargin && marginLayoutParams.bottomMargin <= 0)
            {
                marginLayoutParams.bottomMargin = verticalMargin;
            }
        }
        // Params that are not margin params pass through unchanged.
        super.setLayoutParams(params);
    }
}
