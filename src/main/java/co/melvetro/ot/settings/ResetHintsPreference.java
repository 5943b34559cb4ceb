/*
 * A settings row that resets hints. Clicking it shows a confirmation without a title; confirming
 * clears the hints through the shared hints helper and then reports success in a second alert.
 */
package co.melvetro.ot.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

public class ResetHintsPreference extends Preference {
    public ResetHintsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ResetHintsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResetHintsPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getTitle() {
        return getContext().getString(R.string.prefTitle_resetHints);
    }

    @Override
    public CharSequence getSummary() {
        return getContext().getString(R.string.prefDescr_resetHints);
    }

    @Override
    protected void onClick() {
        // The cancel slot has a null listener, so declining leaves the hints untouched.
        oT.Alert.TwoButtonsNoTitle(getContext(), R.string.prefMesge_resetHints, R.string.prefButon_resetHints, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                oT.Hints.resetHints(getContext());
                // This alert is shown only after resetHints returns, so the success message always
                // follows the reset.
                oT.Alert.OkOnlyNoTitle(getContext(), R.string.prefMesge_resetHints_Success);
            }
        }, null);
    }
}
