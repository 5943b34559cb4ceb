/*
 * A TextInputLayout that builds its own single line edit text and checks what is typed. The
 * validate methods read the text as a number, convert their base unit limits into the display
 * unit, and set or clear the layout's error message. validateMultiple checks in the base unit
 * instead, and formatNumber shortens the numbers inside the messages.
 */
package co.melvetro.views.material;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import co.melvetro.ot.oT;
import co.melvetro.views.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Outlined text field with input validation. Numbers are entered in a display unit; the limits of
 * the validate methods are given in a base unit and converted for checking and for the error text.
 * With relative set, limits are differences (e.g. a temperature deviation), converted without the
 * zero offset of the unit.
 */
public class MaterialTextInput extends TextInputLayout {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private TextInputEditText editText;

    public MaterialTextInput(Context context) {
        // The wrapper applies the control theme whatever theme the caller's context has.
        super(new ContextThemeWrapper(context, R.style.ThemeMaterialControl));
        this.init(null);
    }

    public MaterialTextInput(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ThemeMaterialControl), attrs);
        this.init(attrs);
    }

    public MaterialTextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(new ContextThemeWrapper(context, R.style.ThemeMaterialControl), attrs, defStyleAttr);
        this.init(attrs);
    }

    private void init(AttributeSet attrs) {
        editText = new TextInputEditText(getContext());
        // The input type of the layout's XML element applies to the inner edit text.
        editText.setInputType(attrs == null ? InputType.TYPE_CLASS_TEXT
                : attrs.getAttributeIntValue(ANDROID_NS, "inputType", InputType.TYPE_CLASS_TEXT));
        editText.setSingleLine(true);
        // Inserted at index 0 through super.addView, so the layout takes it as its edit text ahead
        // of any other children.
        super.addView(editText, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
    }

    public String getText() {
        // Returns an empty string rather than null, so callers can trim the result directly.
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public int getTextLength() {
        return editText.length();
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    /// region @ VALIDATION @

    /**
     * Shows an error if the field of the layout is empty.
     *
     * @return true if it is not empty
     */
    public static boolean validateString(Context context, TextInputLayout layout) {
        EditText et = layout.getEditText();
        // Text of only whitespace counts as empty, and so does a layout without an edit text.
        boolean valid = et != null && et.getText().toString().trim().length() > 0;
        // A null error clears any earlier message.
        layout.setError(valid ? null : context.getString(R.string.materialTextInput_invalidInput_notEmpty));
        return valid;
    }

    public boolean validateString(Context context) {
        return validateString(context, this);
    }

    /**
     * The value must be at least min; for a min of 0 it must be greater than 0.
     */
    public boolean validateMinimum(Context context, double min, boolean relative, String unit, String displayUnit) {
        Double value = getNumber();
        // With relative, the unit offset is removed: for convert(x) = a·x + b, toDisplay gives
        // (a·x + b) − b = a·x.
        double displayMin = toDisplay(min, relative, unit, displayUnit);
        // For a min of 0, the value 0 itself is rejected. Any other min goes through oT.eqgt
        // against the converted limit.
        boolean valid = value != null && (min == 0 ? value > 0 : oT.eqgt(value, displayMin));
        setError(valid ? null : min == 0
                ? context.getString(R.string.materialTextInput_invalidInput_valueGreaterZero)
                : context.getString(R.string.materialTextInput_invalidInput_valueMinimum).replace("{min}", formatNumber(displayMin)));
        return valid;
    }

    /**
     * The value must lie within min and max, both included.
     */
    public boolean validateRange(Context context, boolean relative, double min, double max, String unit, String displayUnit) {
        Double value = getNumber();
        double displayMin = toDisplay(min, relative, unit, displayUnit), displayMax = toDisplay(max, relative, unit, displayUnit);
        // Both limits are included through oT.eqgt and oT.eqst.
        boolean valid = value != null && oT.eqgt(value, displayMin) && oT.eqst(value, displayMax);
        setError(valid ? null : context.getString(R.string.materialTextInput_invalidInput_range)
                .replace("{min}", formatNumber(displayMin)).replace("{max}", formatNumber(displayMax)));
        return valid;
    }

    /**
     * The value must be start plus a whole multiple of step; checked in the base unit, allowing
     * for the rounding of the entered display value.
     */
    public boolean validateMultiple(Context context, double start, double step, String unit, String displayUnit) {
        Double value = getNumber();
        boolean valid = false;
        // An empty or non-numeric field, or a step that is 0 or below, stays invalid.
        if (value != null && step > 0) {
            double base = oT.Conversion.convert(value, displayUnit, unit);
            // Half a display unit expressed in the base unit; subtracting convert(0) removes any
            // offset. For example, if one display unit equals 2 base units, the tolerance is 1.
            double tolerance = Math.abs(oT.Conversion.convert(0.5, displayUnit, unit) - oT.Conversion.convert(0, displayUnit, unit));
            // Rounds to the nearest multiple. With start 0, step 5 and base 12: 12 / 5 = 2.4
            // rounds to 2, giving 10, which is 2 away from 12.
            double multiples = Math.round((base - start) / step);
            valid = Math.abs(base - (start + multiples * step)) <= tolerance;
        }
        // The step is a difference, so it is converted without the offset; start (below) is an
        // absolute value and keeps it.
        String displayStep = formatNumber(toDisplay(step, true, unit, displayUnit));
        setError(valid ? null : start == 0
                ? context.getString(R.string.materialTextInput_invalidInput_step).replace("{step}", displayStep)
                : context.getString(R.string.materialTextInput_invalidInput_step_start).replace("{step}", displayStep)
                .replace("{start}", formatNumber(toDisplay(start, false, unit, displayUnit))));
        return valid;
    }

    /**
     * The entered number, null if the field is empty or no number.
     */
    private Double getNumber() {
        // cDbl gives null when the trimmed text is not a number.
        return oT.cDbl(getText().trim(), null);
    }

    private static double toDisplay(double value, boolean relative, String unit, String displayUnit) {
        return oT.Conversion.convert(value, unit, displayUnit) - (relative ? oT.Conversion.convert(0, unit, displayUnit) : 0);
    }

    /**
     * Up to two decimals, trailing zeros dropped.
     */
    private static String formatNumber(double value) {
        String s = oT.Dbl2String(value, 2);
        // The regex drops trailing zeros and a separator left dangling: "2.50" becomes "2.5" and
        // "3.00" becomes "3". The separator check keeps "100" from becoming "1".
        if (s.contains(".") || s.contains(",")) s = s.replaceAll("[.,]?0+$", "");
        return s;
    }
    /// endregion
}
