/*
 * Draws a map scale bar: a horizontal line at the top of drawingRect whose pixel length stands for
 * a round distance, a short drop tick at one end, and the distance label below the line. Each
 * stroke is drawn first with a wider shadow paint and then with the main paint. setDisplayText
 * picks the label value and bar width from the unit and groundResolutionMetersPerPx, and onMeasure
 * calls it before sizing. onSizeChanged builds drawingRect, which onDraw and getBaseline read, so
 * a size pass must come before drawing. setUnit and setGroundResolution recompute the bar, then
 * redraw or ask for a new layout.
 */
package com.caldevan.aviamap.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;

public class MapScaleView extends View {

    private static final String DEFAULT_UNIT = "km";
    /**
     * Both alignments are fixed at RIGHT, so the bar sits against the right edge of drawingRect,
     * the label ends 2 px inside the bar's right end, and only the left end gets a drop tick.
     */
    private final Align scaleAlignment = Align.RIGHT;
    private final Align textAlignment = Align.RIGHT;

    private int drawingPadding;
    private RectF drawingRect;
    private float scaleWidth;
    private float textSize;
    private float textPaddingHorizontal;
    private float textPaddingTop;
    private float normalTextHeight;
    private Rect textBounds;
    private Paint paint;
    private Paint paintShadow;
    private float dropLineLength;
    private String labelText;
    private String labelUnit = DEFAULT_UNIT;
    /**
     * Distance shown by the bar, in labelUnit; setDisplayText rewrites it with a value from the
     * series that increaseLabelValue steps through.
     */
    private double labelValue = 1d;
    /**
     * The number of meters per pixel in the map
     */
    private float groundResolutionMetersPerPx = 50;


    public MapScaleView(Context context) {
        super(context);
        init(context);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.labelText = oT.Conversion.format(context, this.labelValue, this.labelUnit, this.labelUnit, 0);

        // Sizes below are dp scaled by this factor; with a factor of 2, horizontal text padding is
        // 20 px, top text padding 4 px, drawingPadding 4 px and the drop tick 12 px.
        float dpToPx = oT.Graphics.cDP2PX(context, 1);
        this.textPaddingHorizontal = 5 * 2 * dpToPx;
        this.textPaddingTop = 2 * dpToPx;
        this.textSize = context.getResources().getDimensionPixelSize(R.dimen.mapScale_textSize);
        this.drawingPadding = (int)Math.ceil(this.textPaddingTop);
        this.dropLineLength = 3 * 2 * dpToPx;

        this.textBounds = new Rect();

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(oT.getColor(context, co.melvetro.ot.R.color.iconBlack));
        this.paint.setStrokeWidth(dpToPx);
        this.paint.setTextAlign(this.textAlignment);
        this.paint.setTextSize(this.textSize);
        // The height found for the unit string alone is used as the fixed text height for layout,
        // drawing and getBaseline, so it does not change with the digits shown.
        this.normalTextHeight = oT.Graphics.getTextBounds(this.paint, this.labelUnit).height();

        this.paintShadow = new Paint();
        this.paintShadow.setAntiAlias(true);
        this.paintShadow.setColor(oT.getColor(context, co.melvetro.ot.R.color.iconWhite));
        // The shadow stroke is 3 px wider than the main stroke, which gives the 1.5 px lineAdjust
        // used in onDraw.
        this.paintShadow.setStrokeWidth(this.paint.getStrokeWidth() + 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so that scaleWidth and textBounds are current before minRequiredWidth reads
        // them.
        setDisplayText();

        int width = minRequiredWidth();

        // Height covers the text line below the bar plus its top padding, drawingPadding on both
        // sides and the view's own vertical padding.
        int height = 2 * this.drawingPadding + this.getPaddingTop() + this.getPaddingBottom()
                + (int)Math.ceil(this.normalTextHeight + this.textPaddingTop);

        // resolveSize lets an exact or at-most parent spec override the wanted size.
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec)
        );
    }
    /**
     * Width is the larger of the bar and the padded label, plus drawingPadding and view padding; a
     * 60 px bar with a 30 px label and 20 px padding per side needs max(60, 70) = 70 before the
     * paddings.
     */
    private int minRequiredWidth() {
        int width = 2 * this.drawingPadding + this.getPaddingLeft() + this.getPaddingRight() +
                (int)Math.ceil(oT.max(new float[]{this.scaleWidth,
                        this.textBounds.width() + 2f * this.textPaddingHorizontal}));
        return width;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Inner area inside view padding and drawingPadding; onDraw uses it without a null check,
        // so it must be set here first.
        this.drawingRect = new RectF(
                this.drawingPadding + this.getPaddingLeft(),
                this.drawingPadding + this.getPaddingTop(),
                w - this.getPaddingRight() - this.drawingPadding,
                h - this.getPaddingBottom() - this.drawingPadding
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With RIGHT alignment the bar starts scaleWidth to the left of drawingRect.right.
        float scaleLeft = this.scaleAlignment == Align.LEFT ? this.drawingRect.left :
                this.scaleAlignment == Align.RIGHT ? this.drawingRect.right - this.scaleWidth :
                        this.drawingRect.centerX() - this.scaleWidth / 2f;
        // Half the stroke difference, so the shadow sticks out equally on each side of the main
        // line; with strokes of 2 and 5 px it is 1.5 px.
        float lineAdjust = (this.paintShadow.getStrokeWidth() - this.paint.getStrokeWidth()) / 2f;
        // Ticks are moved in by half a stroke so their outer edge lines up with the end of the
        // bar.
        float halfPaintStrokeSize = this.paint.getStrokeWidth() / 2f;
        // Draw shadow
        float shadowStartY = this.drawingRect.top;
        float shadowStartX = scaleLeft - lineAdjust;
        float shadowStopX = scaleLeft + this.scaleWidth + lineAdjust;
        float dropLineHeight = shadowStartY + this.dropLineLength;
        canvas.drawLine(shadowStartX, shadowStartY, shadowStopX, shadowStartY, this.paintShadow);
        // With textAlignment RIGHT this left-end tick is drawn and the right-end one is skipped;
        // the shadow tick runs lineAdjust further down than the main tick.
        if(this.textAlignment != Align.LEFT)
            canvas.drawLine(shadowStartX + lineAdjust + halfPaintStrokeSize, shadowStartY, shadowStartX + lineAdjust + halfPaintStrokeSize, dropLineHeight + lineAdjust, this.paintShadow);
        if(this.textAlignment != Align.RIGHT)
            canvas.drawLine(shadowStopX - lineAdjust - halfPaintStrokeSize, shadowStartY, shadowStopX - lineAdjust - halfPaintStrokeSize, dropLineHeight + lineAdjust, this.paintShadow);
        // Draw line
        canvas.drawLine(scaleLeft, shadowStartY, scaleLeft + this.scaleWidth, shadowStartY, this.paint);
        if(this.textAlignment != Align.LEFT)
            canvas.drawLine(scaleLeft + halfPaintStrokeSize, shadowStartY, scaleLeft + halfPaintStrokeSize, dropLineHeight, this.paint);
        if(this.textAlignment != Align.RIGHT)
            canvas.drawLine(scaleLeft + this.scaleWidth - halfPaintStrokeSize, shadowStartY, scaleLeft + this.scaleWidth - halfPaintStrokeSize, dropLineHeight, this.paint);
        // Draw text
        float textLeft = this.textAlignment == Align.LEFT ? scaleLeft + 2 :
                this.textAlignment == Align.RIGHT ? scaleLeft + this.scaleWidth - 2 :
                        scaleLeft + this.scaleWidth / 2f;
        // The baseline at top plus textPaddingTop plus normalTextHeight puts the label just under
        // the bar, and the shadow paint's colour is passed along for the text shadow.
        oT.Graphics.drawTextWithShadow(canvas, labelText, textLeft, this.drawingRect.top + textPaddingTop + this.normalTextHeight, this.paintShadow.getColor(), this.paint);
    }

    @Override
    public int getBaseline() {
        // Gives the same baseline as onDraw so baseline-aligned parents line up with the label;
        // before the first size pass it returns 0.
        return this.drawingRect != null ?
                Math.round(this.drawingRect.top + this.textPaddingTop + this.normalTextHeight) : 0;
    }

    /**
     * The label is rebuilt and measured for the new unit before setDisplayText, whose first check
     * compares the bar against textBounds.
     */
    public void setUnit(String unit) {
        this.labelUnit = unit;
        this.labelText = oT.Conversion.format(this.labelValue, this.labelUnit, this.labelUnit,
                getDecimals(this.labelValue));
        this.paint.getTextBounds(this.labelText, 0, this.labelText.length(), this.textBounds);
        setDisplayText();

        invalidateOrRelayout();
    }

    public void setGroundResolution(float value) {
        this.groundResolutionMetersPerPx = value;
        setDisplayText();

        invalidateOrRelayout();
    }

    /**
     * A redraw is enough while the measured width still holds the bar and label; a narrower
     * measured width needs a new measure pass.
     */
    private void invalidateOrRelayout() {
        if(this.getMeasuredWidth() < minRequiredWidth()) this.requestLayout();
        else this.invalidate();
    }

    private void setDisplayText() {
        // Determine the best label to display
        float width = (float)oT.Conversion.convert(this.labelValue, this.labelUnit, "m") / this.groundResolutionMetersPerPx;
        // Keeps the current label when its bar fits the padded label and the next smaller value's
        // bar, width / labelValue times that value, would not; otherwise the search restarts. If
        // the value converted for "m" is 1000 and the resolution is 50, the bar is 20 px, too
        // short for a 40 px padded label.
        if(width < this.textBounds.width() + 2f * this.textPaddingHorizontal
                || width / this.labelValue * decreaseValue(this.labelValue) >= this.textBounds.width() + 2f * this.textPaddingHorizontal) {
            // Increase labelValue
            this.labelValue = 0.05;
            // Each pass formats and measures the label again, because its text, its decimals and
            // its width change with the value.
            while (true) {
                this.labelText = oT.Conversion.format(this.labelValue, this.labelUnit, this.labelUnit,
                        getDecimals(this.labelValue));
                // The text size is set again before measuring so textBounds matches the size that
                // onDraw uses.
                this.paint.setTextSize(textSize);
                this.paint.getTextBounds(this.labelText, 0, this.labelText.length(), this.textBounds);
                // Check if it fits
                this.scaleWidth = (float) oT.Conversion.convert(this.labelValue, this.labelUnit, "m") / this.groundResolutionMetersPerPx;
                // Stops at the first value whose bar is at least as wide as the label plus
                // horizontal padding on both sides.
                if (this.scaleWidth >= this.textBounds.width() + 2f * this.textPaddingHorizontal)
                    // Yes it fit! :D
                    break;
                // Find the next bigger number in the series
                this.labelValue = increaseLabelValue(this.labelValue);
            }
        }
        else this.scaleWidth = width;
    }
    /**
     * The first threshold test that passes picks the step: add 1 at the 1 test, double at 0.25,
     * add 0.05 at 0.05, and double below that; a value of 3 that passes the 1 test becomes 4.
     */
    private double increaseLabelValue(double value) {
        if(oT.eqgt(value, 1d)) return value + 1d;
        if(oT.eqgt(value, 0.25)) return value * 2d;
        if(oT.eqgt(value, 0.05)) return value + 0.05d;
        return value * 2d;
    }
    /**
     * Mirrors increaseLabelValue's steps to get the previous value, which setDisplayText uses to
     * see whether a smaller label would also fit.
     */
    private double decreaseValue(double value) {
        if(oT.gt(value, 1d)) return value - 1d;
        if(oT.gt(value, 0.25)) return value / 2d;
        if(oT.gt(value, 0.05)) return value - 0.05d;
        return value / 2d;
    }
    /**
     * Decimals grow as the value shrinks, from 0 through 3, so small fractions keep their digits.
     */
    private int getDecimals(double value) {
        if(oT.eqgt(value, 1d)) return 0;
        if(oT.gt(value, 0.25)) return 1;
        if(oT.eqgt(value, 0.05)) return 2;
        return 3;
    }

}
