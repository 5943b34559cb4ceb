/*
 * Builds the body of a waypoint detail dialog. It reads coordinates, touch radius, route list
 * position and the direct-to flag from the fragment arguments, then has the subclass resolve the
 * waypoint object and inflate and fill the layout. It then wires the shared widgets: the edit
 * button, the distance and bearing line, the airspace chips, the overflight planning section and a
 * button bar. Button bar actions change the active route or add results to the hosting
 * WaypointDialogActivity, then finish it. updateBearing can be called again after onCreateView to
 * refresh from the activity's current position and heading.
 */
package com.caldevan.aviamap.waypoints.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.melvetro.aip.PointDataType;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GeoEnum;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.map.overlay.HighlightsOverlay;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.views.AirspaceView;
import com.caldevan.aviamap.views.AirspacesList;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.List;

/**
 * Subclasses supply the waypoint lookup and the filled layout; the layout must contain every view
 * id that onCreateView looks up, or those lookups return null.
 */
public abstract class WaypointFragmentBase extends Fragment {


	/**
	 * Distance unit from the user's unit preferences, read in onCreateView and reused on every
	 * updateBearing call.
	 */
	private String sDistanceUnit;

	/**
	 * Set from the arguments in onCreateView; the bearing, debug-location and remove-leg code all
	 * measure from it.
	 */
	private Coordinates wpCoords;
	/**
	 * Filled lazily by getWaypoint and kept for later calls; stays null until the first call.
	 */
	private Object wp = null;
	/**
	 * Fragment arguments, stored in onCreateView and kept protected so subclasses can read them.
	 */
	protected Bundle bundle = null;
	private TextView txtBearing = null;
	private ImageView imgBearing = null;
	/**
	 * Null until onCreateView has run, which is why updateButtonBarAlignment checks it.
	 */
	private ButtonBar buttonBar = null;

	//----------------------------------------------------------------------
	protected static final String BUNDLE_LAT = "lat";
	protected static final String BUNDLE_LNG = "lng";
	protected static final String BUNDLE_TOUCH_RADIUS = "touchRadius";
	/**
	 * A value of -1 under this key makes onCreateView look the waypoint up in the active route
	 * instead.
	 */
	protected static final String BUNDLE_LIST_POSITION = "listPosition";
	protected static final String BUNDLE_ID = "id";
	protected static final String BUNDLE_ALLOW_DIRECT_TO = "allowDirectTo";


	// ---------------------------------------------------------------------
	public abstract Object getWaypointBase(Context context, Coordinates coords);

	/**
	 * When false, the planning container is left exactly as fillView produced it.
	 */
	public abstract boolean showOverflightPlanningViews();

	/**
	 * bInRoute and iSelectedListIndex are already resolved against the active route when this is
	 * called.
	 */
	public abstract View fillView(Activity activity, SharedPreferences prefs, Coordinates coords, double dTouchRadius, int iSelectedListIndex, boolean bInRoute, LayoutInflater inflater, ViewGroup container);

	protected abstract boolean showEditButton();

	protected abstract void onEditButtonClicked();


	// ---------------------------------------------------------------------
	public static Bundle getNewInstanceArgs(int listPosition, ICoordinates coords, double dTouchRadius, boolean bAllowDirectTo) {
		// Pass listPosition -1 when the waypoint's place in the route is unknown, so onCreateView
		// searches the route for it.
		Bundle bundle = new Bundle();

		bundle.putDouble(BUNDLE_LAT, coords.lat());
		bundle.putDouble(BUNDLE_LNG, coords.lng());
		bundle.putDouble(BUNDLE_TOUCH_RADIUS, dTouchRadius);
		bundle.putInt(BUNDLE_LIST_POSITION, listPosition);
		bundle.putBoolean(BUNDLE_ALLOW_DIRECT_TO, bAllowDirectTo);

		return bundle;
	}

	// ---------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity context = getActivity();

		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bInRoute = true;
		final Route activeRoute = ActiveRoute.get(context);
		final int listPosition;


		// Without arguments there is nothing to show, so no view is created.
		bundle = getArguments();
		if (bundle == null)
			return null;

		wpCoords = new Coordinates(bundle.getDouble(BUNDLE_LAT), bundle.getDouble(BUNDLE_LNG));
		Object wp = getWaypointBase(context, wpCoords);
		double dTouchRadius = bundle.getDouble(BUNDLE_TOUCH_RADIUS);
		int iListPosition = bundle.getInt(BUNDLE_LIST_POSITION);
		final boolean bAllowDirectTo = bundle.getBoolean(BUNDLE_ALLOW_DIRECT_TO);

		//if no list position has been given, look the waypoint up in the route
		if (iListPosition == -1) {
			// A result of 0 or more is taken as the waypoint's leg index in the route; a negative
			// result makes it count as not in the route.
			var legIndex = activeRoute.getFirstIndexLegInRoute(new Leg(wp));
			iListPosition = legIndex;
		}
		listPosition = iListPosition;

		bInRoute = listPosition >= 0;

		ButtonBar.eModes mode;
		// The CloseBtnOnly extra on the launching intent overrides every route-based mode and also
		// stops airspace chips from reacting to clicks.
		if (requireActivity().getIntent().getBooleanExtra("CloseBtnOnly", false)) {
			mode = ButtonBar.eModes.CloseOnly;
		} else {
			if (!bInRoute) mode = ButtonBar.eModes.NotInRoute;
			else {
				// When route navigation is off, every route leg gets the active-leg buttons;
				// otherwise only the leg at Data.nextWaypointIndex does.
				if (listPosition == Data.nextWaypointIndex || !Data.bRouteNavigationEnabled) {
					mode = ButtonBar.eModes.InRouteOrActiveWP;
				} else
					mode = ButtonBar.eModes.NavigationInactiveWP;
			}
		}

		View view = fillView(context, sharedPrefs, wpCoords, dTouchRadius, listPosition, bInRoute, inflater, container);
		buttonBar = view.findViewById(R.id.buttonBar);


		ImageButton btn = view.findViewById(R.id.btn_editWaypoint);

		// A PointDataType with a non-empty editURL opens its own edit dialog and takes precedence
		// over the subclass's edit button.
		if (wp instanceof PointDataType && !((PointDataType) wp).editURL.isEmpty()) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener((View v) -> ((PointDataType) wp).showEditDialog(context));
		} else if (showEditButton()) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener((View v) -> onEditButtonClicked());
		} else {
			btn.setVisibility(View.GONE);
		}

		//Bearing
		sDistanceUnit = UnitPrefs.getInstance(context).getUnitDistance();
		imgBearing = view.findViewById(R.id.WaypointDialog_Bearing_Indicator);
		txtBearing = view.findViewById(R.id.WaypointDialog_Bearing_Txt);

		if (sharedPrefs.getBoolean("pref_dev_enableDebugLocation", false))
			txtBearing.setOnClickListener((View v) -> {
				// Debug option: a tap on the bearing text sends the waypoint's coordinates back as
				// a simulated location and closes the dialog.
				var dialogActivity = (WaypointDialogActivity) requireActivity();
				oT.Intent.addResult(dialogActivity, dialogActivity.res, "setDebugLocation", new double[]{wpCoords.lat(), wpCoords.lng()});
				dialogActivity.finish();
			});

		// Must run after sDistanceUnit and both bearing views are assigned, because updateBearing
		// does nothing while those views are null.
		updateBearing();

		// Airspaces at the waypoint's coordinates fill the chip list; if there are none, the whole
		// container is hidden and the dummy spacer shown instead.
		List<Airspace> airspaces = Data.aip.getAirspacesByCoords(context, wpCoords, true);
		View AirspaceDummyView = view.findViewById(R.id.WaypointDialog_SecondRowDummyContainer);
		if (!airspaces.isEmpty()) {
			AirspacesList airspacesList = view.findViewById(R.id.WaypointDialog_AirspacesList);

			for (Airspace airspace : airspaces) {
				AirspaceView airspaceView = new AirspaceView(view.getContext(), airspace);
				if (mode != ButtonBar.eModes.CloseOnly)
					airspaceView.setOnClickListener((event) -> {
						HighlightsOverlay.getController().setHighlights(new HighlightsOverlay.Highlights().setRegion(airspace.Polygon));
						requireActivity().finish();
					});
				airspacesList.addView(airspaceView);
			}
			airspacesList.justifyWidths();
			if (AirspaceDummyView != null) AirspaceDummyView.setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.WaypointDialog_AirspacesContainer).setVisibility(View.GONE);
			if (AirspaceDummyView != null) AirspaceDummyView.setVisibility(View.VISIBLE);
		}


		//Overflight Planning Data
		if (showOverflightPlanningViews()) {
			AircraftModel useModel = activeRoute.getAircraftModel(context);
			// Fuel and altitude planning is only shown for a waypoint that is in the route when
			// the route's aircraft model is powered.
			if (bInRoute && useModel.isPowered()) {
				var planningView = view.findViewById(R.id.WaypointDialog_PlanningContainer);
				planningView.setVisibility(View.VISIBLE);
				Tools.fillOverflightFuel(context, activeRoute, listPosition, view);

				PlannedAltitudeView plannedAltitudeView = view.findViewById(R.id.waypointDialog_PlannedAltitude);
				ImageButton confirmIntended = view.findViewById(R.id.imgBtn_PlannedAltitude_Confirm);
				Button confirmManual = view.findViewById(R.id.btn_PlannedAltitude_Confirm);
				// Aircraft models without climb and descent support get fuel figures but no
				// altitude editor or confirm buttons.
				if (useModel.supportsClimbAndDescent()) {
					plannedAltitudeView.setVisibility(View.VISIBLE);
					plannedAltitudeView.setLeg(activeRoute, listPosition);
					// Both confirm buttons share one handler, which commits the edited altitude
					// and closes the dialog.
					View.OnClickListener onConfirm = (v) -> {
						plannedAltitudeView.confirmChanges();
						requireActivity().finish();
					};
					confirmIntended.setOnClickListener(onConfirm);
					confirmManual.setOnClickListener(onConfirm);
				} else {
					plannedAltitudeView.setVisibility(View.GONE);
					confirmIntended.setVisibility(View.GONE);
					confirmManual.setVisibility(View.GONE);
				}

			} else {
				view.findViewById(R.id.WaypointDialog_PlanningContainer).setVisibility(View.GONE);
			}
		}

		buttonBar.setMode(mode, bAllowDirectTo, new ButtonBar.OnButtonBarListener() {
			@Override
			public void onClose() {
				if (getActivity() != null) getActivity().finish();
			}

			@Override
			public void onDirectTo() {
				Route route = ActiveRoute.get(context);
				// With an empty route there is nothing to lose, so direct-to starts at once;
				// otherwise the user must confirm replacing the route, with wording that depends
				// on whether it was saved.
				if (route.getLegCount() == 0) activateDiectTo(context, wp);
				else {
					int messageId = route.getHasBeenSaved() ? R.string.waypointDialog_directTo_Confirm_AlreadySaved : R.string.waypointDialog_directTo_Confirm_NotYetSaved;
					oT.Alert.TwoButtons(context, R.string.waypointDialog_directTo, messageId, co.melvetro.ot.R.string.yes, co.melvetro.ot.R.string.cancel, (dialog, which) -> activateDiectTo(context, wp)
							, (dialog, which) -> {
								//Do nothing.
							});
				}
			}

			@Override
			public void onAddLeg(boolean bAsDestination) {
				Route route = ActiveRoute.get(context);
				// With zero or one leg, or when asked to add as destination, the waypoint is
				// appended to the end.
				if (route.getLegCount() <= 1 || bAsDestination)
					route.addLeg(context, wp);
				else {
					//Insert the waypoint after the leg that lies closest to it (the last leg is not considered).
					double dMinDistance = Double.MAX_VALUE;
					int insertionIndex = 0;
					for (var leg : route.getAllLegs()) {
						// leg.id is compared with the leg count, so it serves as the leg's
						// position; the final leg is skipped so that appending stays the job of
						// the destination case.
						if (leg.id == route.getLegCount() - 1) continue; //Skip the last leg.
						double distance = oT.Geometry.getDistancePoint2LineSegment2D(Point.castCoordinates((ICoordinates) wp), leg.getStateStart().coords, leg.getStateEnd().coords);
						// Example: legs 0 to 3 lie 12, 3 and 8 units from the waypoint (leg 3
						// skipped), so leg 1 wins and the waypoint is inserted at index 2, right
						// after it.
						if (distance < dMinDistance) {
							dMinDistance = distance;
							insertionIndex = leg.id;
						}
					}
					route.addLeg(context, wp, insertionIndex + 1);
				}
				if (getActivity() != null) getActivity().finish();
			}

			@Override
			public void onRemoveLeg() {
				// listPosition was fixed when the view was built, so this removes the leg the
				// dialog was opened for.
				ActiveRoute.get(context).removeLeg(context, listPosition);
				if (getActivity() != null) {
					var dialogActivity = ((WaypointDialogActivity) getActivity());
					// Removing a user waypoint also asks the caller to refresh its user waypoints.
					if (getWaypointBase(context, wpCoords) instanceof UserWaypoint)
						oT.Intent.addResult(getActivity(), dialogActivity.res, "updateUserWaypoints", true);
					dialogActivity.finish();
				}
			}

			@Override
			public void onActivateLeg() {
				var dialogActivity = ((WaypointDialogActivity) getActivity());
				if (dialogActivity != null) {
					// Activation is not done here; the leg index is returned so the caller can set
					// it as the next waypoint.
					oT.Intent.addResult(dialogActivity, dialogActivity.res, "nextWaypointIndex", listPosition);
					dialogActivity.finish();
				}
			}

			@Override
			public void onHideAircraft()
			{
				var dialogActivity = ((WaypointDialogActivity) getActivity());
				if (dialogActivity != null) {
					oT.Intent.addResult(dialogActivity, dialogActivity.res, "hideACSymbol", true);
					dialogActivity.finish();
				}
			}
		});

		return view;
	}

	/**
	 * Safe to call before onCreateView; it is ignored until the button bar exists.
	 */
	public void updateButtonBarAlignment(boolean bAlignTop) {
		if (buttonBar != null)
			buttonBar.setAlignTop(bAlignTop);
	}

	/**
	 * Replaces the active route with a one-waypoint route that starts at the user's current
	 * position.
	 */
	private void activateDiectTo(Context context, Object wp) {
		final ActiveRoute activeRouteInstance = ActiveRoute.getInstance(context);
		Route.OnSaveListener onSaveListener = (c, route1) -> {
			var dialogActivity = ((WaypointDialogActivity) getActivity());
			if (dialogActivity == null) return;

			// Without a known user position no origin can be set, so the user is told direct-to is
			// not possible and the route stays unchanged.
			if (dialogActivity.userCoords == null) {
				oT.Alert.OkOnly(context, R.string.route_directTo_notPossible_Title, R.string.route_directTo_notPossible);
				dialogActivity.finish();
			} else {
				Route routeDirectTo = new Route(context);
				// The waypoint is added first and the user's position is then added as the
				// direct-to origin.
				routeDirectTo.addLeg(context, wp);
				routeDirectTo.addDirectToOrigin(context, new Coordinates(dialogActivity.userCoords));
				activeRouteInstance.setRoute(context, routeDirectTo);
				oT.Intent.addResult(dialogActivity, dialogActivity.res, "directTo", true);
				oT.Intent.addResult(dialogActivity, dialogActivity.res, "directToHint", true);
				dialogActivity.finish();
			}
		};

		//A route that has been saved before is saved again before it gets replaced.
		if (activeRouteInstance.getRoute().getHasBeenSaved()) {
			// A route that was saved before is saved again, and the replacement waits for the save
			// callback.
			activeRouteInstance.getRoute().save(context, onSaveListener);
		} else {
			// An unsaved route is not stored; the replacement runs at once.
			onSaveListener.onSaved(context, activeRouteInstance.getRoute());
		}
	}

	public Object getWaypoint(Context context, Coordinates wpCoords) {
		if (wp == null)
			wp = getWaypointBase(context, wpCoords);
		return wp;
	}

	/**
	 * Does nothing until onCreateView has assigned the bearing views and an activity is attached.
	 */
	public void updateBearing() {
		WaypointDialogActivity dialogActivity = (WaypointDialogActivity) getActivity();
		if (dialogActivity != null && imgBearing != null && txtBearing != null) {
			if (dialogActivity.userCoords == null) {
				imgBearing.setVisibility(View.GONE);
				txtBearing.setVisibility(View.GONE);
			} else {
				String sTextDistance = oT.Conversion.format(dialogActivity, oT.Geo.getDistance(wpCoords, dialogActivity.userCoords), "m", sDistanceUnit, 0, false);
				// The distance is formatted with no decimals, so anything that rounds to 0 in the
				// chosen unit hides both the text and the arrow.
				if (sTextDistance.equals("0")) {
					imgBearing.setVisibility(View.GONE);
					txtBearing.setVisibility(View.GONE);
				} else {
					imgBearing.setVisibility(View.VISIBLE);
					txtBearing.setVisibility(View.VISIBLE);
					double dBearing = oT.Geo.getBearing(dialogActivity.userCoords, wpCoords);
					// The arrow angle is relative to the user's heading: a bearing of 90 with a
					// heading of 30 rotates it by 60 degrees.
					float fAngle = (float) dBearing - dialogActivity.userHeading;
					String sDirection = oT.Geo.getCardinalDirectionString(dialogActivity, dBearing, GeoEnum.CardinalDirectionResolution.IntermdiatePoints16);
					txtBearing.setText(sTextDistance + " " + oT.Conversion.getUnit2Display(dialogActivity, 2.0, sDistanceUnit) + " " + sDirection);
					// A negative heading hides only the arrow; distance and cardinal direction
					// stay visible.
					if (dialogActivity.userHeading < 0) {
						imgBearing.setVisibility(View.GONE);
					} else {
						// The arrow's colour style depends on the heading type: magnetic headings
						// use the blue style, all others magenta.
						imgBearing.setImageBitmap(oT.Graphics.rotateBitmap(dialogActivity, co.melvetro.views.R.drawable.ic_bearing_indicator, fAngle, oT.getTheme(dialogActivity, dialogActivity.userHeadingType == WaypointDialogActivity.eUserHeadingTypes.MAGNETIC ? co.melvetro.views.R.style.BearingIndicatorBlue : R.style.BearingIndicatorMagenta)));
						imgBearing.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
