/*
 * A custom View that draws the legend set by initLegend. onMeasure asks for the bar height, a gap
 * and one text line. onDraw maps each gradient stop and each label stop onto the same horizontal
 * span, from left to right, using (value − min) / range. Nothing is drawn until a legend is set.
 */
package co.melvetro.ot.graphics.legend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import co.melvetro.ot.R;
import co.melvetro.ot.graphics.ColorGradient;
import co.melvetro.ot.oT;

import java.util.List;

/**
 * Draws a ColorLegend: a horizontal bar with the gradient and the stop labels below it, each under
 * its value.
 */
public class ColorLegendView extends View {
    /**
     * Bar height and gap are in dp, text size in sp. They are converted to pixels when used.
     */
    private static final float BAR_HEIGHT_DP = 8, TEXT_SIZE_SP = 12, GAP_DP = 2;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private ColorLegend legend = null;

    public ColorLegendView(Context context) {
        this(context, null);
    }

    public ColorLegendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorLegendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setTextSize(oT.Graphics.cSP2PX(context, TEXT_SIZE_SP));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(oT.getColor(context, R.color.TextColorBlack));
    }

    public void initLegend(ColorLegend legend) {
        this.legend = legend;
        // requestLayout re-measures the view and invalidate redraws it with the new legend.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The text line height is descent − ascent, rounded up. The width is left to the parent's
        // measure spec.
        int desiredHeight = getPaddingTop() + getPaddingBottom()
                + oT.Graphics.cDP2PX(getContext(), BAR_HEIGHT_DP + GAP_DP) + (int) Math.ceil(fm.descent - fm.ascent);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (legend == null) return;
        ColorGradient gradient = legend.gradient;
        List<ColorGradient.ColorStop> colorStops = gradient.getStops();
        double min = gradient.getMinValue(), range = gradient.getMaxValue() - gradient.getMinValue();

        // Half a label is kept free on both sides, so the outer labels fit.
        float margin = textPaint.measureText("0000") / 2;
        // The bar and the label positions share this left/right span, so a label at relative
        // position p sits over the same colour in the bar.
        float left = getPaddingLeft() + margin, right = getWidth() - getPaddingRight() - margin;
        float top = getPaddingTop(), barHeight = oT.Graphics.cDP2PX(getContext(), BAR_HEIGHT_DP);
        // Stops when the view is too narrow to leave room for the margins.
        if (right <= left) return;
        barRect.set(left, top, right, top + barHeight);

        int[] colors = new int[colorStops.size()];
        float[] positions = new float[colorStops.size()];
        for (int i = 0; i < colorStops.size(); i++) {
            colors[i] = colorStops.get(i).color;
            // For min 0 and max 50, a stop at 25 gets position 0.5. With zero range the stops are
            // spread evenly by index instead.
            positions[i] = range > 0 ? (float) ((colorStops.get(i).value - min) / range) : i / (float) (colorStops.size() - 1);
        }
        // LinearGradient needs at least two colors, so the gradient must hold two or more stops.
        // CLAMP repeats the end colours beyond the span.
        barPaint.setShader(new LinearGradient(left, 0, right, 0, colors, positions, Shader.TileMode.CLAMP));
        // The corner radius is half the bar height, which gives fully rounded ends.
        canvas.drawRoundRect(barRect, barHeight / 2, barHeight / 2, barPaint);

        // Ascent is negative, so subtracting it moves the baseline one ascent below the gap under
        // the bar.
        float textY = barRect.bottom + oT.Graphics.cDP2PX(getContext(), GAP_DP) - textPaint.getFontMetrics().ascent;
        for (SimpleLegendStop stop : legend.stops) {
            // Clamping keeps out-of-range labels at the ends. With zero range every label sits at
            // the left edge.
            float relative = range > 0 ? (float) Math.max(0, Math.min(1, (stop.value - min) / range)) : 0;
            String label = stop.getLabel(getContext());
            // A null label is skipped, but its stop still takes part in the loop.
            if (label != null)
                canvas.drawText(label, left + relative * (right - left), textY, textPaint);
        }
    }
}
