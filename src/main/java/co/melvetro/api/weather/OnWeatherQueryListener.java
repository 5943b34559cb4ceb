package co.melvetro.api.weather;

import android.content.Context;

/**
 * Interface called by the weather API handler to notify about the outcome of a query.
 */
public interface OnWeatherQueryListener {
	/**
	 * Called when the query has been successfully performed.
	 */
	void onQuerySucceeded(Context context, WeatherAPIHandler.WeatherQueryResponse response);

	/**
	 * Called when the query failed.
	 */
	void onFailure(Context context, String error);
}
