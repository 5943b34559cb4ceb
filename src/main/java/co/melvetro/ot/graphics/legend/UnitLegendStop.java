/*
 * Derives its label at draw time from a unit conversion, so the text follows the current display
 * unit.
 */
package co.melvetro.ot.graphics.legend;

import android.content.Context;

import co.melvetro.ot.oT;

/**
 * Legend stop whose value is given in a fixed unit and labelled in the unit the user chose
 * (getDisplayUnit); appendUnit adds the unit to the label.
 */
public abstract class UnitLegendStop extends SimpleLegendStop {
    private final String unit;
    private final boolean appendUnit;

    public UnitLegendStop(double value, String unit, boolean appendUnit) {
        // The stored label stays null because getLabel is overridden.
        super(value, null);
        this.unit = unit;
        this.appendUnit = appendUnit;
    }

    protected abstract String getDisplayUnit(Context context);

    /**
     * Whole numbers are shown without decimals, others with one.
     */
    @Override
    public String getLabel(Context context) {
        String displayUnit = getDisplayUnit(context);
        double displayValue = oT.Conversion.convert(value, unit, displayUnit);
        // The converted value is used only to choose the decimals. format receives the original
        // value and both units. For example, 10.02 or 9.97 gives 0 decimals, while 10.3 gives 1.
        int decimals = Math.abs(displayValue - Math.round(displayValue)) < 0.05 ? 0 : 1;
        return oT.Conversion.format(context, value, unit, displayUnit, decimals, appendUnit);
    }
}
