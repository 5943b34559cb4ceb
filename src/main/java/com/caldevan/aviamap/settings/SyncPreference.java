/*
 * A sync preference that keeps all of the base class's behaviour and only supplies which EasySync
 * it works with, the one held in Data.Sync.
 */
package com.caldevan.aviamap.settings;

import android.content.Context;
import android.util.AttributeSet;

import co.melvetro.api.sync.EasySync;
import co.melvetro.api.sync.EasySyncPreference;

import com.caldevan.aviamap.util.Data;

public class SyncPreference extends EasySyncPreference {

	public SyncPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SyncPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyncPreference(Context context) {
		super(context);
	}

	/**
	 * Reads Data.Sync at each call, so the preference uses whatever that static field holds at the
	 * time.
	 */
	@Override
	protected EasySync getEasySync() {
		return Data.Sync;
	}

}
