/*
 * A checkbox preference for allowing animations. It supplies the key and default that the base
 * class applies in its constructors, and it reads the title and summary from string resources each
 * time they are asked for, rather than from XML attributes.
 */
package co.melvetro.ot.settings;

import android.content.Context;
import android.util.AttributeSet;

import co.melvetro.ot.R;

public class AnimationsPrefeference extends EasyCheckBoxPreference {
    public AnimationsPrefeference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimationsPrefeference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationsPrefeference(Context context) {
        super(context);
    }

    @Override
    protected String getDefaultKey() {
        return "pref_allowAnimations";
    }

    @Override
    public CharSequence getTitle() {
        return getContext().getString(R.string.prefTitle_allowAnimations);
    }

    @Override
    public CharSequence getSummary() {
        return getContext().getString(R.string.prefDescr_allowAnimations);
    }

    @Override
    protected boolean getDefaultValue() {
        // This is the checked state used when nothing has been persisted under the key yet.
        return true;
    }
}
