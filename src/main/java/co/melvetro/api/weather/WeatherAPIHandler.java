package co.melvetro.api.weather;

import android.content.Context;

import co.melvetro.api.APIHandler;
import co.melvetro.api.Data;
import co.melvetro.ot.oT;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class to interact with the Weather API.
 */
public class WeatherAPIHandler extends APIHandler {
	//Constants
	private final static String RESPONSE_ERROR_ON_HANDLING = "ERROR ON HANDLING RESPONSE";
	/**
	 * Sent as X-Avia-SupportedVersion so the server knows which response format this client
	 * parses.
	 */
	private final static int SUPPORTED_VERSION = 2;

	//Header key to specify the history length
	private final static String REQUEST_HEADER_METAR_HISTORY_LENGTH = "X-Avia-MetarHistoryLength";


	/**
	 * The type of the data the server has to retrieve. Note that, unless only TAF data is requested,
	 * the X-Avia-MetarHistoryLength header is sent to specify the history length.
	 */
	public enum DataType {
		//Types of data
		METAR,
		TAF,
		Both;

		@Override
		public String toString() {
			switch(this){
				case METAR: return "METAR";

				case TAF: return "TAF";

				// Both maps to upper-case "BOTH", unlike the enum constant's own name.
				default: return "BOTH";
			}
		}
	}


	/**
	 * Constructor.
	 */
	public WeatherAPIHandler(){
		super("Weather");
	}


	/**
	 * Performs a query to the server to retrieve information from the weather database for the specified
	 * ICAOs. The query will be asynchronous and notify the listener as soon as possible.
	 *
	 * @param context     		The context, used for identification purposes.
	 * @param type        		The type of data to retrieve.
	 * @param ICAOs             The ICAO codes of the airports.
	 * @param metarHistoryLength      	If METAR data is being retrieved, the length of the history to retrieve.
	 * @param executeNext  		When true the request is executed next, otherwise it will be queued when the time is appropriate.
	 * @param listener    		The non-null listener.
	 */
	public void query(Context context, DataType type, List<String> ICAOs, int metarHistoryLength, boolean executeNext, final OnWeatherQueryListener listener){
		// Joins codes as "A;B;C"; for ["EDDF","EGLL"] the loop yields "EDDF;EGLL;" and the
		// trailing separator is then cut off.
		StringBuilder ICAOsBuilder = new StringBuilder();
		for(String ICAO:ICAOs){
			ICAOsBuilder.append(ICAO);
			ICAOsBuilder.append(";");
		}

		String ICAOsS = ICAOsBuilder.toString();
		// An empty list yields an empty header value, not a lone separator.
		if(ICAOsS.endsWith(";"))
			ICAOsS = ICAOsS.substring(0, ICAOsS.length()-1);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("X-Avia-SupportedVersion", String.valueOf(SUPPORTED_VERSION));
		headers.put("X-Avia-Type", type.toString());
		headers.put("X-Avia-ICAOs", ICAOsS);

		// METAR and Both both send the history length; TAF alone omits the header.
		if(type != DataType.TAF)
			headers.put(REQUEST_HEADER_METAR_HISTORY_LENGTH, String.valueOf(metarHistoryLength));

		performAuthenticatedRequest(context, executeNext ? ExecutionMode.AsynchronousNext : ExecutionMode.Asynchronous, new VerifiedRequest(Data.Cloud.Weather.query, headers, null), new OnResponseListener() {
			@Override
			public boolean onResponse(Context context, final String sResponse) {
				//Transform the response to JSON
				try{
					// Parsing and the listener call share one try, so an exception thrown by the
					// listener is also reported as a handling error through onFailure.
					WeatherQueryResponse response = oT.Json.fromJson(sResponse, WeatherQueryResponse.class);

					//Notify the listener
					listener.onQuerySucceeded(context, response);
				}
				catch(Exception e){
					e.printStackTrace();
					onFailure(context, RESPONSE_ERROR_ON_HANDLING);
				}

				//Consider that consumed
				return true;
			}

			/**
			 * Called by the API handler if the call fails.
			 *
			 * @param context       The context, passed for convenience.
			 * @param sStatusCode   The status code, passed for convenience.
			 */
			@Override
			public void onFailure(Context context, String sStatusCode) {
				listener.onFailure(context, sStatusCode);
			}

			@Override
			public List<String> validResponseCodes() {
				return null;
			}
		});
	}


	/**
	 * The response from a weather query.
	 */
	public static class WeatherQueryResponse extends VerifiedResponse {
		//The version of the response
		public int version = 1;

		/**
		 * The weather information, map of airports ICAOs
		 */
		public HashMap<String, AirportWeather> data;

		/**
		 * The weather information for a specific airport.
		 */
		public static class AirportWeather {
			public WeatherItem TAF;
			public WeatherItem[] METARs;
		}

		/**
		 * An item of weather information.
		 */
		public static class WeatherItem {
			public String provider;
			public Date date;
			public String data;
		}
	}
}
