/*
 * Settings preference for switching statistics sending on or off. Its three constructors only
 * forward to the base preference. When the setting changes, the override passes the context and
 * the new state unchanged to Tools.setSendStatisticsEnabled, so the stored choice and the app's
 * behaviour stay in step.
 */
package com.caldevan.aviamap.settings;

import android.content.Context;
import android.util.AttributeSet;

import co.melvetro.ot.settings.EasySendStatisticsPreference;

import com.caldevan.aviamap.util.Tools;

public class SendStatisticsPreference extends EasySendStatisticsPreference {

    public SendStatisticsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SendStatisticsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendStatisticsPreference(Context context) {
        super(context);
    }

    @Override
    protected void onSendStatisticsChanged(Context context, boolean bSendStatisticsEnabled) {
        Tools.setSendStatisticsEnabled(context, bSendStatisticsEnabled);
    }
}
