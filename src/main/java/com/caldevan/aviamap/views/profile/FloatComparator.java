/*
 * Orders two objects, each cast to Float, by their numeric value through Double.compare.
 */
package com.caldevan.aviamap.views.profile;

import java.util.Comparator;

public final class FloatComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b)
    {
        return Double.compare(((Float) a).floatValue(), ((Float) b).floatValue());
    }
}
