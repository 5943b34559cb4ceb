/*
 * Colours the window of a preference dialog to match the current day/night theme.
 */
package co.melvetro.ot.settings;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.preference.DialogPreference;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

/**
 * Gives the dialogs of the framework preferences the dialog background of the current day/night
 * theme.
 */
public class DayNightPreferenceTools {
    /**
     * Call after the dialog is shown; does nothing if it is not.
     */
    public static void setBackground(DialogPreference preference) {
        Dialog dialog = preference.getDialog();
        // getDialog is null before the dialog is shown, and the window check guards the drawable
        // call.
        if (dialog == null || dialog.getWindow() == null) return;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(oT.getColor(preference.getContext(), R.color.cardview_dialog_background)));
    }
}
