/*
 * An abstract checkbox preference that takes its key and default state from subclasses, through
 * two abstract getters, and applies them in every constructor.
 */
package co.melvetro.ot.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public abstract class EasyCheckBoxPreference extends CheckBoxPreference {

    public EasyCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public EasyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public EasyCheckBoxPreference(Context context) {
        super(context);
        setup();
    }

    protected void setup() {
        // A null key keeps whatever key the XML attributes set.
        if (getDefaultKey() != null)
            setKey(getDefaultKey());

        // This runs inside the constructor, before subclass fields are initialised, so subclass
        // getters must not depend on their own fields.
        setChecked(getPersistedBoolean(getDefaultValue()));
    }

    protected abstract String getDefaultKey();
    protected abstract boolean getDefaultValue();
}
