/*
 * Fetches NOTAMs for a list of ICAO codes from a cloud endpoint and passes them to a NotamProvider
 * listener. The request carries the supported client version, a location type and the codes joined
 * by semicolons. The JSON reply maps each ICAO code to its NOTAM items, which are flattened into
 * one list of Notam objects tagged with that code. A null parse result, an exception while
 * handling and a request failure all lead to a listener call with false and a null list.
 */
package co.melvetro.api.notam;

import android.content.Context;

import co.melvetro.aip.notam.Notam;
import co.melvetro.aip.notam.NotamProvider;
import co.melvetro.api.APIHandler;
import co.melvetro.api.Data;
import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotamAPIHandler extends APIHandler implements NotamProvider {
	private static final String REQUEST_LOCATION_TYPE_ICAO = "ICAO";
	private static final String RESPONSE_ERROR_ON_HANDLING = "ERROR ON HANDLING RESPONSE";
	/**
	 * Sent in the X-Avia-SupportedVersion header so the server knows which reply format this
	 * client reads.
	 */
	private static final int SUPPORTED_VERSION = 1; //version used for this client
	
	public NotamAPIHandler() {
		super("NOTAM");
	}
	
	@Override
	public String getName() {
		return "Melvetro";
	}
	
	@Override
	public void getNotamByICAOs(Context context, List<String> ICAOs, NotamProvider.OnRequestFinishedListener listener) {
		HashMap<String, String> additionalHeaders = new HashMap<>();
		additionalHeaders.put("X-Avia-SupportedVersion", String.valueOf(SUPPORTED_VERSION));
		additionalHeaders.put("X-Avia-Type", REQUEST_LOCATION_TYPE_ICAO);
		// For example, the codes EDDF and EDDM are sent as "EDDF;EDDM"; an empty list sends an
		// empty header value.
		additionalHeaders.put("X-Avia-ICAOs", String.join(";", ICAOs));
		
		performAuthenticatedRequest(context, new VerifiedRequest(Data.Cloud.Notam.query, additionalHeaders, null),
				new OnResponseListener() {
					@Override
					public List<String> validResponseCodes() {
						return null;
					}
					
					@Override
					public boolean onResponse(Context context, String sResponse) {
						try {
							QueryByIcaoResponse queryByIcaoResponse = oT.Json.fromJson(sResponse, QueryByIcaoResponse.class);
							// A reply that does not parse is reported as a failure, so the
							// listener still gets an answer.
							if(queryByIcaoResponse == null) {
								onFailure(context, RESPONSE_ERROR_ON_HANDLING);
								return true;
							}
							List<Notam> notams = new ArrayList<>();
							
							// A missing data map is not an error: the listener gets true with an
							// empty list.
							if(queryByIcaoResponse.data != null)
								for(Map.Entry<String, List<QueryByIcaoResponse.NotamItem>> entry :
										queryByIcaoResponse.data.entrySet()) {
									String icao = entry.getKey();
									for(QueryByIcaoResponse.NotamItem notamItem: entry.getValue())
										notams.add(new Notam(icao, notamItem.issued, notamItem.notam));
								}
							listener.onRequestFinished(true, notams);
						}
						catch(Exception e) {
							// Any exception in this block, including one thrown by the listener
							// itself, falls through to onFailure.
							e.printStackTrace();
							onFailure(context, RESPONSE_ERROR_ON_HANDLING);
						}
						return true;
					}
					
					@Override
					public void onFailure(Context context, String sResponseCode) {
						listener.onRequestFinished(false, null);
					}
				});
	}
}
