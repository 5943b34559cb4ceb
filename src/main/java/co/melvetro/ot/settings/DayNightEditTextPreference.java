/*
 * A text-entry preference that behaves like the platform EditTextPreference, except that the
 * shared day/night helper restyles its dialog each time it is shown.
 */
package co.melvetro.ot.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class DayNightEditTextPreference extends EditTextPreference {
    public DayNightEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DayNightEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DayNightEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayNightEditTextPreference(Context context) {
        super(context);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // This must come after super.showDialog, because that call builds and shows the dialog
        // that the helper then works on.
        DayNightPreferenceTools.setBackground(this);
    }
}
