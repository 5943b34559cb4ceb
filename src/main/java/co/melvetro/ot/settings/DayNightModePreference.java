/*
 * A day/night mode list whose entries, key, titles and default are all set in code during
 * construction, so it needs no XML attributes. Labels and stored values are built as parallel
 * lists. Accepting a new choice asks the device layer to refresh the day/night appearance.
 */
package co.melvetro.ot.settings;

import android.content.Context;
import android.util.AttributeSet;

import co.melvetro.ot.R;
import co.melvetro.ot.device.DeviceEnum;
import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.List;

public class DayNightModePreference extends DayNightListPreference {
    public DayNightModePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public DayNightModePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DayNightModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DayNightModePreference(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        // Auto is listed first, and only when the device reports it as available; otherwise the
        // list holds just Day and Night.
        if (oT.Device.isDayNightAutoAvailable()) {
            labels.add(context.getString(R.string.pref_daynight_auto));
            values.add(DeviceEnum.DayNightModes.Auto.toString());
        }

        labels.add(context.getString(R.string.pref_daynight_day));
        values.add(DeviceEnum.DayNightModes.Day.toString());

        labels.add(context.getString(R.string.pref_daynight_night));
        values.add(DeviceEnum.DayNightModes.Night.toString());

        // Both lists are filled in the same order, so label i maps to value i. For example, with
        // Auto present, index 1 is Day; without it, index 1 is Night.
        setEntries(labels.toArray(new CharSequence[0]));
        setEntryValues(values.toArray(new CharSequence[0]));

        setKey("pref_dayNightMode");
        setTitle(R.string.prefTitle_daynight);
        setDialogTitle(R.string.prefTitle_daynight);

        // The default comes from the device layer and applies only when nothing is stored under
        // the key yet.
        setDefaultValue(DeviceEnum.DayNightModes.deviceDefault().toString());

        setOnPreferenceChangeListener((preference, newValue) -> {
            oT.Device.updateDayNightUi(context);
            // Returning true accepts the new value so that it gets stored.
            return true;
        });
    }
}
