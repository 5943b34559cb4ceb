/*
 * Client for the survey web endpoints. Each public method builds an AuthenticatedRequest for one
 * Data.Cloud.PhDSurvey endpoint with the user's email and hands it to the inherited
 * performAuthenticatedRequest. An anonymous OnResponseListener then parses the reply text with
 * oT.Json into a nested response class and calls the matching listener interface. Only participate
 * sends a request body, which is ParticipateRequestData serialised as JSON. Only participate and
 * queryParticipation add custom headers. Every method returns void, so results reach callers only
 * through the listener they pass in.
 */
package co.melvetro.api.phdsurvey;

import android.content.Context;

import co.melvetro.api.APIHandler;
import co.melvetro.api.Data;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import java.util.HashMap;
import java.util.List;

public class PhDSurveyAPIHandler extends APIHandler {
	/**
	 * Custom header names, whose values are filled per request in participate and
	 * queryParticipation.
	 */
	private static final String REQUEST_HEADER_ALLOW_CONTACT = "X-Avia-AllowContact";
	private static final String REQUEST_HEADER_AIP_VERSION = "X-Avia-AipVersion";
	private static final String REQUEST_HEADER_PARTICIPATION_ID = "X-Avia-ParticipationId";

	/**
	 * Reply of the isOpen endpoint. These field defaults are also what isOpen's onFailure hands
	 * on, so a failed call reads as closed, version 0 and no tiles.
	 */
	public static class SurveyOpenResponse extends AuthenticatedResponse {
		public boolean open = false;
		public int minimumVersion = 0;
		public Coordinates[] requiredTiles = null;
	}

	/**
	 * Boxed so that a reply without participationId stays null, and participate can tell it apart
	 * from a real id such as 0.
	 */
	public static class ParticipateResponse extends AuthenticatedResponse {
		public Long participationId = null;
	}

	/**
	 * Body of the participate request, serialised whole with oT.Json.toJson; both fields are
	 * passed on as given.
	 */
	public static class ParticipateRequestData{
		public String mapSettings;
		public String route;

		public ParticipateRequestData(String mapSettings, String route) {
			this.mapSettings = mapSettings;
			this.route = route;
		}
	}

	private static class SurveySettingsResponse extends AuthenticatedResponse {
		public SurveySettings settings = null;
	}

	private static class ParticipationIdsResponse extends AuthenticatedResponse {
		public long[] ids = null;
	}

	private static class ParticipationQueryResponse extends AuthenticatedResponse {
		public SurveyParticipation participation = null;
	}

	public PhDSurveyAPIHandler() {
		super("PhDSurvey");
	}

	/**
	 * Success needs a parsed reply whose id is non-null and at least 0. Any other reply, for
	 * example participationId -1 or a missing field, reaches the listener as onFailure with
	 * "INTERNAL ERROR". Transport failures forward the base class's response code unchanged.
	 */
	public void participate(Context context, String sEmail, boolean allowContact, String aipVersion, ParticipateRequestData requestData, OnParticipateListener listener) {
		HashMap<String, String> headers = new HashMap<>();
		// The allow-contact flag travels as a header, in the text form oT.YN gives, next to the
		// AIP version string.
		headers.put(REQUEST_HEADER_ALLOW_CONTACT, oT.YN(allowContact));
		headers.put(REQUEST_HEADER_AIP_VERSION, aipVersion);
		AuthenticatedRequest request = new AuthenticatedRequest(Data.Cloud.PhDSurvey.participate, sEmail, true, headers, oT.Json.toJson(requestData));
		performAuthenticatedRequest(context, request, new OnResponseListener() {
			@Override
			public boolean onResponse(Context context, String sResponse) {
				ParticipateResponse response = oT.Json.fromJson(sResponse, ParticipateResponse.class);
				if(response != null && response.participationId != null && response.participationId >= 0) {
					listener.onParticipated(context, response.participationId);
					return true;
				}
				listener.onFailure(context, "INTERNAL ERROR");
				return false;
			}
			@Override
			public void onFailure(Context context, String sResponseCode) {
				listener.onFailure(context, sResponseCode);
			}
			@Override
			public List<String> validResponseCodes() {
				return null;
			}
		});
	}

	public void isOpen(Context context, String sEmail, OnSurveyOpenListener listener) {
		// The listener always gets a SurveyOpenResponse. On a reply it gets the parsed object as
		// is; on failure it gets a fresh default one with open false.
		AuthenticatedRequest request = new AuthenticatedRequest(Data.Cloud.PhDSurvey.isOpen, sEmail, true, null, null);
		performAuthenticatedRequest(context, request, new OnResponseListener() {
			@Override
			public boolean onResponse(Context context, String sResponse) {
				SurveyOpenResponse response = oT.Json.fromJson(sResponse, SurveyOpenResponse.class);
				listener.onSurveyOpenResponse(context, response);
				return true;
			}
			@Override
			public void onFailure(Context context, String sResponseCode) {
				SurveyOpenResponse r = new SurveyOpenResponse();
				r.open = false;
				listener.onSurveyOpenResponse(context, r);
			}
			@Override
			public List<String> validResponseCodes() {
				return null;
			}
		});
	}

	public void getSettings(Context context, String sEmail, OnSurveySettingsListener listener) {
		AuthenticatedRequest request = new AuthenticatedRequest(Data.Cloud.PhDSurvey.settings, sEmail, true, null, null);
		performAuthenticatedRequest(context, request, new OnResponseListener() {
			@Override
			public boolean onResponse(Context context, String sResponse) {
				// A reply that oT.Json does not turn into an object is routed to this listener's
				// own onFailure with "NETWORK ERROR". In either case onResponse returns true.
				SurveySettingsResponse response = oT.Json.fromJson(sResponse, SurveySettingsResponse.class);
				if(response == null) {
					onFailure(context, "NETWORK ERROR");
				}else{
					// settings is passed on as parsed, and it is null when the reply lacks that
					// field.
					listener.onSurveySettingsResponse(context, response.settings);
				}
				return true;
			}

			@Override
			public void onFailure(Context context, String sResponseCode) {

			}

			@Override
			public List<String> validResponseCodes() {
				return null;
			}
		});
	}

	public void getParticipationIds(Context context, String sEmail, OnParticipationIdsListener listener) {
		AuthenticatedRequest request = new AuthenticatedRequest(Data.Cloud.PhDSurvey.ids, sEmail, true, null, null);
		performAuthenticatedRequest(context, request, new OnResponseListener() {
			@Override
			public boolean onResponse(Context context, String sResponse) {
				// Same null check as in getSettings; ids reaches the listener as parsed, in the
				// order the reply lists them.
				ParticipationIdsResponse response = oT.Json.fromJson(sResponse, ParticipationIdsResponse.class);
				if(response == null) onFailure(context, "NETWORK ERROR");
				else {
					listener.onParticipationIdsResponse(context, response.ids);
				}
				return true;
			}

			@Override
			public void onFailure(Context context, String sResponseCode) {
			}

			@Override
			public List<String> validResponseCodes() {
				return null;
			}
		});
	}

	public void queryParticipation(Context context, String sEmail, long participationId, OnParticipationQueryListener listener) {
		HashMap<String, String> headers = new HashMap<>();
		// The id goes out as its decimal text, so 42 becomes the header value "42"; no body is
		// sent.
		headers.put(REQUEST_HEADER_PARTICIPATION_ID, String.valueOf(participationId));
		AuthenticatedRequest request = new AuthenticatedRequest(Data.Cloud.PhDSurvey.query, sEmail, true, headers, null);
		performAuthenticatedRequest(context, request, new OnResponseListener() {
			@Override
			public boolean onResponse(Context context, String sResponse) {
				ParticipationQueryResponse response = oT.Json.fromJson(sResponse, ParticipationQueryResponse.class);
				if(response == null) onFailure(context, "NETWORK ERROR");
				else {
					// participation stays null when the reply has no such field.
					listener.onParticipationQueryResponse(context, response.participation);
				}
				return true;
			}

			@Override
			public void onFailure(Context context, String sResponseCode) {
			}

			@Override
			public List<String> validResponseCodes() {
				return null;
			}
		});
	}
}
