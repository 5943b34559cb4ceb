/*
 * Binds the generic sync privacy preference to this application's sync object. The three
 * constructors pass straight through to the base class, and getEasySync returns Data.Sync for the
 * base preference to work against.
 */
package com.caldevan.aviamap.settings;

import android.content.Context;
import android.util.AttributeSet;

import co.melvetro.api.sync.EasySync;
import co.melvetro.api.sync.EasySyncPrivacyPreference;

import com.caldevan.aviamap.util.Data;

public class SyncPrivacyPreference extends EasySyncPrivacyPreference {


    public SyncPrivacyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SyncPrivacyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncPrivacyPreference(Context context) {
        super(context);
    }

    @Override
    protected EasySync getEasySync() {
        return Data.Sync;
    }
}
