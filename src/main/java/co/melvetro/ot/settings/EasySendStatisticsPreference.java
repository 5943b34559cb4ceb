/*
 * An abstract usage-statistics opt-in checkbox that is unchecked by default. Each click first lets
 * the base class toggle and store the checked state, unless a change listener rejects the change,
 * and then hands the resulting state to the subclass hook.
 */
package co.melvetro.ot.settings;

import android.content.Context;
import android.util.AttributeSet;

import co.melvetro.ot.R;

public abstract class EasySendStatisticsPreference extends EasyCheckBoxPreference {

    public EasySendStatisticsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EasySendStatisticsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EasySendStatisticsPreference(Context context) {
        super(context);
    }

    @Override
    protected String getDefaultKey() {
        return "pref_SendUsageStatistics";
    }

    @Override
    public CharSequence getTitle() {
        return getContext().getString(R.string.prefTitle_Privacy_SendUsageStatistics);
    }

    @Override
    public CharSequence getSummary() {
        return getContext().getString(R.string.prefDescr_Privacy_SendUsageStatistics);
    }

    @Override
    protected boolean getDefaultValue() {
        return false;
    }

    @Override
    protected void onClick() {
        super.onClick();

        // By this point, isChecked already reflects any toggle done by super.onClick, so enabled
        // is the state the user just chose.
        onSendStatisticsChanged(getContext(), isChecked());
    }

    protected abstract void onSendStatisticsChanged(Context context, boolean enabled);
}
