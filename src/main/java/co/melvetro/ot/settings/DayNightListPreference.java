/*
 * A list preference with day/night dialog styling. When a dialog message is set, it replaces the
 * standard list with its own layout: the message above a radio group that holds one button per
 * entry. Tapping a button stores that entry, reports a positive close and dismisses the dialog, so
 * no OK button is needed. Without a message, the dialog view and builder setup fall back to the
 * platform list, but the positive button is still removed.
 */
package co.melvetro.ot.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import co.melvetro.ot.databinding.AlertListPreferenceBinding;

public class DayNightListPreference extends ListPreference {
    public DayNightListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DayNightListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DayNightListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayNightListPreference(Context context) {
        super(context);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        DayNightPreferenceTools.setBackground(this);
    }

    @Override
    protected View onCreateDialogView() {
        if (getDialogMessage() == null)
            return super.onCreateDialogView();

        Context context = getContext();

        AlertListPreferenceBinding binding = AlertListPreferenceBinding.inflate(LayoutInflater.from(context));
        binding.oTAlertMsg.setText(getDialogMessage().toString().trim());
        CharSequence[] entries = getEntries();
        // This is -1 when the stored value matches no entry value, and check(-1) below then leaves
        // every button unselected.
        int currentIndex = findIndexOfValue(getValue());
        for (int i = 0; i < entries.length; ++i) {
            final int itemIndex = i;
            RadioButton btn = new RadioButton(context);
            btn.setText(entries[i]);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The view id equals the entry index, so the check call below can select a button by
            // index.
            btn.setId(i);
            btn.setOnClickListener(v -> {
                setValueIndex(itemIndex);
                // Passing BUTTON_POSITIVE through onClick makes the dismissal deliver
                // positiveResult true to onDialogClosed.
                onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                getDialog().dismiss();
            });

            binding.oTAlertRadioGroup.addView(btn);
        }

        binding.oTAlertRadioGroup.check(currentIndex);
        return binding.getRoot();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getDialogMessage() == null)
            super.onPrepareDialogBuilder(builder);

        // This runs in both branches, so the list never shows an OK button; with a message,
        // tapping a radio button confirms instead.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (getDialogMessage() == null)
            super.onDialogClosed(positiveResult);

        // This reads back the value the tapped button already stored. For example, tapping the
        // second entry gives index 1, while a value matching no entry gives -1 and skips the
        // update.
        int index = findIndexOfValue(getValue());
        if (positiveResult && (index >= 0) && (getEntryValues() != null)) {
            String val = getEntryValues()[index].toString();
            if (callChangeListener(val))
                setValue(val);
        }
    }
}
