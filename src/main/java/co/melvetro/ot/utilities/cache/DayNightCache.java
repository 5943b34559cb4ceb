/*
 * Caches one value from create, rebuilding it when none exists or the UI night mode has changed
 * since it was built; get is synchronized, so builds never overlap.
 */
package co.melvetro.ot.utilities.cache;

import android.content.Context;

import co.melvetro.ot.oT;

public abstract class DayNightCache<TVal>
{

	private volatile boolean nightThemed = false;
	private TVal value = null;

	public synchronized TVal get(Context context)
	{
		boolean isUiNightMode = oT.Device.isUiNightMode(context);
		if ((value == null) || (nightThemed != isUiNightMode))
		{
			value = create(context);
			nightThemed = isUiNightMode;
		}
		return value;
	}

	protected abstract TVal create(Context context);

}
