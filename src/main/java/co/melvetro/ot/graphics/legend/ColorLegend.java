/*
 * A plain holder that pairs a gradient with its labelled stops.
 */
package co.melvetro.ot.graphics.legend;

import co.melvetro.ot.graphics.ColorGradient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A color gradient with the labelled stops shown next to it by ColorLegendView.
 */
public class ColorLegend {
    public final ColorGradient gradient;
    public final List<SimpleLegendStop> stops;

    public ColorLegend(ColorGradient gradient, SimpleLegendStop... stops) {
        this.gradient = gradient;
        // Arrays.asList wraps the varargs array without copying it. The unmodifiable wrapper only
        // blocks changes made through the list.
        this.stops = Collections.unmodifiableList(Arrays.asList(stops));
    }
}
