/*
 * A fixed value–label pair that the legend view reads.
 */
package co.melvetro.ot.graphics.legend;

import android.content.Context;

/**
 * A labelled position on a color legend; value is on the scale of the legend's gradient.
 */
public class SimpleLegendStop {
    public final double value;
    private final String label;

    public SimpleLegendStop(double value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getLabel(Context context) {
        // The context is unused here; subclasses that build their label from resources or settings
        // need it.
        return label;
    }
}
