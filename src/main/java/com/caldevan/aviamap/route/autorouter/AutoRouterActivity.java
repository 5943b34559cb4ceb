/*
 * Lets the pilot plan an automatic route between the first and last leg of the active route and
 * apply or save the result. onCreate fills the form from preferences, saved JSON settings and the
 * active route, then wires the handlers. The calculate handler validates the inputs, saves them,
 * builds a NavigationMap and runs the A* search on a background thread. The listeners feed a live
 * path view and the progress text while the search runs. The finished path is shown as a list of
 * items and, on apply, converted into route legs by fillRouteWithResult. routingInProgress,
 * cancelAutoRouting, progressStatus and result are the state shared by the UI handlers and the
 * search callbacks.
 */
package com.caldevan.aviamap.route.autorouter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.api.sync.OnInsertListener;
import co.melvetro.ot.oT;
import co.melvetro.ot.pathfinding.AStar;
import co.melvetro.ot.pathfinding.Node;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.utilities.IntegerList;
import co.melvetro.views.SelectableComboBox;
import co.melvetro.views.material.MaterialComboBox;

import com.google.android.flexbox.FlexboxLayout;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.databinding.ActivityAutoRouterBinding;
import com.caldevan.aviamap.databinding.ViewAutorouterRouteitemBinding;
import com.caldevan.aviamap.db.dbRouteFolder;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.route.manager.RouteFolder;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class AutoRouterActivity extends AppCompatActivity   {

	/**
	 * Name used both to look up and to create the folder that saved auto-routes are filed under.
	 */
	private static final String ROUTES_FOLDER_NAME = "Auto Router";
	/**
	 * Result code set just before finishing once a computed route has replaced the active route.
	 */
	public static final int RESULT_ROUTE_APPLIED = 1;
	private UnitPrefs unitPrefs;
	/**
	 * Holds this activity so lambdas and anonymous listeners can pass it as a Context.
	 */
	private AutoRouterActivity context;
	private ActivityAutoRouterBinding ui;
	/**
	 * Read from a developer preference; when true it offers every mode and waypoint type, widens
	 * the validation ranges, shows the terrain buffer, minimum leg length and result statistics,
	 * and keeps the apply button visible after edits.
	 */
	private boolean unrestricted;
	/**
	 * Created anew at the start of each run. The progress runnable, the A* callbacks and the
	 * result info read it, so it is non-null whenever those run.
	 */
	private AutoRouterActivity.ProgressStatus progressStatus = null;
	/**
	 * Atomic because shouldAbort reads the cancel flag from inside findPath, which runs off the UI
	 * thread, while the UI thread writes it.
	 */
	private final AtomicBoolean routingInProgress = new AtomicBoolean(false);
	private final AtomicBoolean cancelAutoRouting = new AtomicBoolean(false);
	/**
	 * Last search result. showRoute treats null as "no route found", and the apply handler ignores
	 * clicks while it is null.
	 */
	private AStar.Result<NavigationPoint<?>> result = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Validation needs the aircraft's best ceiling and the map needs the model, so without one
		// the activity closes at once.
		if (ActiveRoute.get(this).getAircraftModel(context) == null) {
			finish();
			return;
		}

		ui = ActivityAutoRouterBinding.inflate(getLayoutInflater());

		setContentView(ui.getRoot());

		ui.txtAutoRouterInfo.setText(oT.getFromHtml(context.getString(R.string.autoRouter_info)));


		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		unrestricted = preferences.getBoolean("pref_dev_autorouter_unrestricted", false);

		unitPrefs = UnitPrefs.getInstance(context);

		// Initialize UI with default values, based on preferences
		String altUnit = oT.Conversion.getUnit2Display(context, 2, unitPrefs.getUnitHeightAndAltitude());
		String distanceUnit = oT.Conversion.getUnit2Display(context, 2, unitPrefs.getUnitDistance());
		ui.txtCruiseAltitude.setSuffixText(altUnit);
		ui.txtAirspaceBuffer.setSuffixText(altUnit);
		ui.txtLateralBuffer.setSuffixText(distanceUnit);
		ui.txtMaxLegLength.setSuffixText(distanceUnit);
		ui.txtMinLegLength.setSuffixText(distanceUnit);

		// Initialize UI with settings from the last run
		AutoRouterSettings autoRouterSettings = loadSettings(context);

		// In restricted mode only three modes are offered. The first entry is the fallback
		// default.
		List<AStar.Mode> enabledModes = unrestricted ? List.of(AStar.Mode.values()) : List.of(AStar.Mode.OptimumFiltered, AStar.Mode.TargetedFiltered, AStar.Mode.Optimum);
		List<String> modeDisplayStrings = enabledModes.stream().map(m -> AStarModeToDisplayString(context, m)).collect(Collectors.toList());
		IntegerList displayedModeValues = enabledModes.stream().map(AStar.Mode::ordinal).collect(IntegerList.collector());
		ui.cbMode.setEntries(modeDisplayStrings, displayedModeValues);
		// Example: a saved mode of Targeted while restricted is not in enabledModes, so the form
		// starts on OptimumFiltered instead.
		AStar.Mode initialMode = autoRouterSettings != null && autoRouterSettings.mode != null && enabledModes.contains(autoRouterSettings.mode) ? autoRouterSettings.mode : enabledModes.get(0);
		ui.cbMode.setValue(initialMode.ordinal());

		List<NavigationMap.WaypointType> waypointTypes = unrestricted ? List.of(NavigationMap.WaypointType.values()) : List.of(NavigationMap.WaypointType.Airspaces, NavigationMap.WaypointType.Terrain);
		List<String> waypointTypeStrings = waypointTypes.stream().map(t -> WaypointTypeToDisplayString(context, t)).collect(Collectors.toList());
		IntegerList waypointTypeValues = waypointTypes.stream().map(Enum::ordinal).collect(IntegerList.collector());
		ui.cbWaypointTypes.setEntries(waypointTypeStrings, null, waypointTypeValues);

		if (autoRouterSettings != null) {
			ui.cbWaypointTypes.setSelectedValues(autoRouterSettings.waypointTypes);
			ui.cbBlockedAirspaces.setSelectedValues(autoRouterSettings.blockedAirspaces);
		}

		// Cruise altitude comes from the active route rather than the saved settings. saveSettings
		// writes it back to the route.
		ui.txtCruiseAltitude.setText(oT.Conversion.format(context, ActiveRoute.get(context).getCruiseAltitude(context), "m", unitPrefs.getUnitHeightAndAltitude(), 0, false));
		// Buffers and leg lengths are stored in metres and only converted to the user's units for
		// display. The lateral buffer keeps one decimal.
		ui.txtAirspaceBuffer.setText(oT.Conversion.format(context, autoRouterSettings != null ? autoRouterSettings.verticalBuffer : NavigationMap.DEFAULT_VERTICAL_SAFETY_BUFFER, "m", unitPrefs.getUnitHeightAndAltitude(), 0, false));
		ui.txtLateralBuffer.setText(oT.Conversion.format(context, autoRouterSettings != null ? autoRouterSettings.lateralBuffer : NavigationMap.DEFAULT_LATERAL_SAFETY_BUFFER, "m", unitPrefs.getUnitDistance(), 1, false));
		if (unrestricted)
			ui.cbTerrainBuffer.setValue(autoRouterSettings != null ? autoRouterSettings.terrainSafetyBufferFt : 1000);
		else
			ui.cbTerrainBuffer.setVisibility(View.GONE);

		ui.txtMaxLegLength.setText(oT.Conversion.format(context, autoRouterSettings != null ? autoRouterSettings.maxLegLength : NavigationMap.DEFAULT_MAX_LEG_LENGTH, "m", unitPrefs.getUnitDistance(), 0, false));
		if (unrestricted)
			ui.txtMinLegLength.setText(oT.Conversion.format(context, autoRouterSettings != null ? autoRouterSettings.minLegLength : 0, "m", unitPrefs.getUnitDistance(), 0, false));
		else
			ui.txtMinLegLength.setVisibility(View.GONE);


		ui.ctParameterSummary.setVisibility(View.GONE);


		// Starts in the idle state, with no progress views and no result views.
		setProgressVisibility(false);
		showRoute(false);

		// Event handlers
		ui.txtDialogTitle.setOnClickListener(v -> {
			oT.Views.beginAnimation(ui.getRoot());
			ui.txtAutoRouterInfo.setVisibility(ui.txtAutoRouterInfo.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		});

		// One button serves two purposes. During a search it only raises the cancel flag, which
		// AStarListener.shouldAbort reports to the search. Otherwise it closes the activity.
		ui.pbCancel.setOnClickListener(this, v -> {
			if (routingInProgress.get()) cancelAutoRouting.set(true);
			else finish();
		});
		// Returns from the summary to the editable form only after a run has ended. While routing,
		// the edit icon is INVISIBLE, so taps are ignored.
		ui.ctParameterSummary.setOnClickListener(v -> {
			if (ui.pbParameterSummaryEdit.getVisibility() == View.VISIBLE && !routingInProgress.get()) {
				oT.Views.beginAnimation(ui.getRoot());
				ui.ctParameterSummary.setVisibility(View.GONE);
				ui.ctDialogForm.setVisibility(View.VISIBLE);
			}
		});

		ui.pbAutoRoute.setOnClickListener(this, v -> {
			Route r = ActiveRoute.get(context);

			// Cruise altitude must lie between 500 ft and the aircraft's best ceiling. Because &&
			// short-circuits, the terrain-interval multiple check only runs when the range check
			// passed.
			boolean bIsValid = ui.txtCruiseAltitude.validateRange(context, false, oT.Conversion.convert(500, "ft", "m"), r.getAircraftModel(context).getBestCeiling(), "m", unitPrefs.getUnitHeightAndAltitude());
			bIsValid = bIsValid && ui.txtCruiseAltitude.validateMultiple(context, 0, NavigationMap.getTerrainInterval(context), "m", unitPrefs.getUnitHeightAndAltitude());
			// Each later check calls the validator before testing bIsValid, so every field still
			// shows its own error even when an earlier one failed.
			bIsValid = ui.txtAirspaceBuffer.validateRange(context, false, 0, unrestricted ? 2000 : 500, "ft", unitPrefs.getUnitHeightAndAltitude()) && bIsValid;
			// Lateral buffer range is 0.15 to 2 km when restricted and 0 to 10 km when
			// unrestricted.
			bIsValid = ui.txtLateralBuffer.validateRange(context, false, unrestricted ? 0 : 0.15, unrestricted ? 10 : 2, "km", unitPrefs.getUnitDistance()) && bIsValid;
			// Leg lengths are converted to metres before validation. Minimum leg length is 0
			// unless unrestricted.
			double maxLegLength = oT.Conversion.convert(oT.cDbl(ui.txtMaxLegLength.getText()), unitPrefs.getUnitDistance(), "m");
			double minLegLength = unrestricted ? oT.Conversion.convert(oT.cDbl(ui.txtMinLegLength.getText()), unitPrefs.getUnitDistance(), "m") : 0;
			// Maximum leg must be at least 25 NM (or the minimum leg when unrestricted) and at
			// most 60 NM (100 NM unrestricted).
			bIsValid = ui.txtMaxLegLength.validateRange    (context, false, unrestricted ? minLegLength : oT.Conversion.convert(25, "NM", "m"), oT.Conversion.convert(unrestricted ? 100 : 60, "NM", "m"), "m", unitPrefs.getUnitDistance()) && bIsValid;
			if (unrestricted) bIsValid = ui.txtMinLegLength.validateRange(context, false, 0, maxLegLength, "m", unitPrefs.getUnitDistance()) && bIsValid;

			if (!bIsValid) return;

			// Hidden until a parameter changes again; showCalculateButton brings it back.
			ui.pbAutoRoute.setVisibility(View.GONE);
			// Must exist before setProgressVisibility(true), because that posts rUpdateProgress,
			// which reads it immediately.
			progressStatus = new AutoRouterActivity.ProgressStatus(oT.DateTime.getUTCdatetimeAsDate());
			// Built from the current form texts before the form is swapped for the summary.
			updateParametersSummary();
			setProgressVisibility(true);

			AircraftModel aircraft = r.getAircraftModel(context);

			AStar.Mode mode = AStar.Mode.values()[ui.cbMode.getValue()];
			double cruiseAlt = oT.Conversion.convert(oT.cDbl(ui.txtCruiseAltitude.getText()), unitPrefs.getUnitHeightAndAltitude(), "m");
			double verticalBuffer = oT.Conversion.convert(oT.cDbl(ui.txtAirspaceBuffer.getText()), unitPrefs.getUnitHeightAndAltitude(), "m");
			double lateralBuffer = oT.Conversion.convert(oT.cDbl(ui.txtLateralBuffer.getText()), unitPrefs.getUnitDistance(), "m");
			int terrainSafetyBuffer = unrestricted ? ui.cbTerrainBuffer.getValue() : 1000;

			// Persisted before the search so the next opening restores these values even if the
			// run is cancelled.
			saveSettings(context, mode, ui.cbWaypointTypes.getSelectedValues(), cruiseAlt, ui.cbBlockedAirspaces.getSelectedValues(), verticalBuffer, lateralBuffer, terrainSafetyBuffer, maxLegLength, minLegLength);

			HashSet<Airspace.AirspaceClasses> avoidAirspaces = new HashSet<>();
			// Blocked airspace values are 1-based: a value of 1 selects
			// Airspace.AirspaceClasses.values()[0].
			for (int airspaceId : ui.cbBlockedAirspaces.getSelectedValues()) {
				avoidAirspaces.add(Airspace.AirspaceClasses.values()[airspaceId - 1]);
			}

			// Only the first and last legs of the active route are used. Intermediate legs play no
			// part in the search.
			NavigationPoint<?> startWaypoint = NavigationPoint.forRouteWaypoint(r.getLeg(0), aircraft, cruiseAlt);
			NavigationPoint<?> endWaypoint = NavigationPoint.forRouteWaypoint(r.getLeg(r.getLegCount() - 1), aircraft, cruiseAlt);
			// The terrain buffer is entered in feet and converted to metres here. For example,
			// 1000 ft becomes about 304.8 m.
			NavigationMap map = new NavigationMap(context, aircraft, r.getAircraftStateStart(context), cruiseAlt, verticalBuffer, lateralBuffer, maxLegLength, minLegLength, ui.cbWaypointTypes.getSelectedValues().stream().map(val -> NavigationMap.WaypointType.values()[val]).collect(Collectors.toSet()), avoidAirspaces,
					oT.Conversion.convert(terrainSafetyBuffer, "ft", "m"),
					startWaypoint, endWaypoint, NavigationMapListener);

			ui.livePath.initForPathPlanning(map, startWaypoint, endWaypoint);

			oT.Threading.executeInThread(-16, new BackgroundTask.For<AStar.Result<NavigationPoint<?>>>() {
				@Override
				public AStar.Result<NavigationPoint<?>> doInBackground() {
					// Blocks the background thread until the search finishes or shouldAbort
					// returns true. Progress reaches the UI only through AStarListener and
					// NavigationMapListener.
					return oT.Pathfinding.AStar.findPath(map,  AStarListener, mode );
				}

				@Override
				public void onTaskFinished(AStar.Result<NavigationPoint<?>> result) {
					// Waits until the UI is ready to animate, then leaves the progress state. A
					// cancelled run discards its result and shows the calculate button again. A
					// finished run stores and displays the result.
					ui.getRoot().postDelayed(() -> {
						setProgressVisibility(false);
						if (!cancelAutoRouting.get()) {
							AutoRouterActivity.this.result = result;
							showRoute(true);
						} else
							ui.pbAutoRoute.setVisibility(View.VISIBLE);
					}, oT.Views.timeTillReadyToAnimate());
				}
			});
		});

		// Copies the active route, keeps only leg 0 and appends the computed path after it. It
		// then makes the copy the active route and closes the activity.
		View.OnClickListener applyRouteHandler = v -> {
			if (result == null) return;
			Route r = new Route(ActiveRoute.get(context), true);
			// Removes legs from the end down to index 1 so that each removal leaves the remaining
			// indices unchanged.
			for (int i = r.getLegCount()  - 1; i > 0; --i)
				r.removeLeg(context, i);
			fillRouteWithResult(r);
			ActiveRoute.getInstance(context).setRoute(context, r);
			setResult(RESULT_ROUTE_APPLIED);
			finish();
		};
		ui.pbApplyRoute.setOnClickListener(this, applyRouteHandler);

		// Applies the route first, so the route read back from ActiveRoute is the new one. It is
		// named from its auto name plus a UTC timestamp, saved, filed in the auto-router folder,
		// and a screenshot of the dialog is stored under the same name.
		ui.pbSaveRoute.setOnClickListener(this, v -> {
			applyRouteHandler.onClick(v);
			Route route = ActiveRoute.get(context);
			String routeName = route.getAutoName(context, null, null) + " (" + oT.DateTime.getUTCdatetimeAsString() + ")";
			route.setName(routeName);
			// The folder assignment runs inside the save callback, so the saved route already has
			// its uid when it is linked to the folder.
			route.save(context, (c1, r) -> {
				ensureRoutesFolderExists(context, (c2, routeFolderUID) -> {
					RouteTools.setRouteFolderForRoute(context, r.uid, routeFolderUID);
				});
			});
			oT.Views.saveScreenshotToGallery(context, ui.ctDialog, routeName + ".png");
		});

		// Any edit to a parameter re-offers the calculate button, because the shown result no
		// longer matches the form.
		ui.txtCruiseAltitude.addTextChangedListener(onTextParameterChangedListener);
		ui.txtAirspaceBuffer.addTextChangedListener(onTextParameterChangedListener);
		ui.txtLateralBuffer.addTextChangedListener(onTextParameterChangedListener);
		ui.txtMaxLegLength.addTextChangedListener(onTextParameterChangedListener);
		ui.txtMinLegLength.addTextChangedListener(onTextParameterChangedListener);

		ui.cbMode.setListener(onComboParameterChangedListener);
		ui.cbTerrainBuffer.setListener(onComboParameterChangedListener);
		ui.cbWaypointTypes.setOnValueChangedListener(onSelectableComboParameterChangedListener);
		ui.cbWaypointTypes.setOnComboBoxClosedListener(onSelectableComboBoxClosedListener);
		ui.cbBlockedAirspaces.setOnValueChangedListener(onSelectableComboParameterChangedListener);
		ui.cbBlockedAirspaces.setOnComboBoxClosedListener(onSelectableComboBoxClosedListener);
	}

	/**
	 * Only afterTextChanged matters; it fires once per completed edit.
	 */
	private final TextWatcher onTextParameterChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			showCalculateButton();
		}
	};
	private final MaterialComboBox.OnValueSelectedListener onComboParameterChangedListener = id -> showCalculateButton();
	private final SelectableComboBox.OnValueChangedListener onSelectableComboParameterChangedListener = (id, values) -> showCalculateButton();
	/**
	 * Closing a multi-select without changes does not count as an edit.
	 */
	private final SelectableComboBox.OnComboBoxClosedListener onSelectableComboBoxClosedListener = closedWithChanges -> { if (closedWithChanges) showCalculateButton(); };

	/**
	 * Acts only when the button is hidden. In restricted mode it also hides apply, so a result
	 * computed with old parameters cannot be applied after an edit.
	 */
	private void showCalculateButton() {
		if (ui.pbAutoRoute.getVisibility() != View.VISIBLE) {
			oT.Views.beginAnimation(ui.getRoot());
			ui.pbAutoRoute.setVisibility(View.VISIBLE);
			if (!unrestricted) ui.pbApplyRoute.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the summary template placeholders from the form's display texts. The avoidance
	 * sentence is added only when airspaces are blocked, and {altitude} is replaced afterwards so
	 * it can appear in either part.
	 */
	private void updateParametersSummary() {
		// {waypoints} becomes empty for no selection, " and X" (localized) for one selection, and
		// ", X" for several selections.
		String parameterSummary = context.getString(R.string.autorouter_parameterSummary_mode)
				.replace("{planning_mode}", ui.cbMode.getText())
				.replace("{waypoints}", ui.cbWaypointTypes.getSelectedValues().isEmpty() ? "" : (ui.cbWaypointTypes.getSelectedValues().size() == 1 ? " " + context.getString(co.melvetro.ot.R.string.and) : ",") + " "+ ui.cbWaypointTypes.getText())
				.replace("{leg_length}", ui.txtMaxLegLength.getText() + " " + ui.txtMaxLegLength.getSuffixText()) + " ";
		String text = ui.cbBlockedAirspaces.getSelectedValues().isEmpty()
				? parameterSummary + context.getString(R.string.autorouter_parameterSummary_no_avoidance)
				: parameterSummary + context.getString(R.string.autorouter_parameterSummary_avoidance)
				.replace("{airspaces}", ui.cbBlockedAirspaces.getText())
				.replace("{vertical_buffer}", ui.txtAirspaceBuffer.getText() + " " + ui.txtAirspaceBuffer.getSuffixText())
				.replace("{lateral_buffer}", ui.txtLateralBuffer.getText() + " " + ui.txtLateralBuffer.getSuffixText());
		text = text.replace("{altitude}", ui.txtCruiseAltitude.getText() + " " + ui.txtCruiseAltitude.getSuffixText());

		ui.txtParameterSummary.setText(oT.getFromHtml(text));
	}

	/**
	 * Classifies a path point by comparing its altitude with its neighbours' altitudes.
	 */
	private enum PointType {
		Cruise,
		AltChangeEnd,
		AltChangeStart,
		ContinueAltChange,
		Triangle
	}

	/**
	 * Expects r to hold only its first leg. insertLegAt is the index of an added leg whose
	 * altitude is still undecided, or -1 when none is pending. bInsertWaypointLeg tells whether
	 * that pending leg is a real waypoint (kept) or a SecondClimbDescent point (removable).
	 */
	private void fillRouteWithResult(Route r) {
		// Clears any planned altitude on the departure leg before new altitudes are assigned.
		r.setAltitudeForLeg(context, null, 0);
		int insertLegAt = 0;
		boolean bInsertWaypointLeg = true;
		for (int i = 1; i < result.path.size(); ++i) {
			NavigationPoint<?> p = result.path.get(i);
			// The last point has no successor and is always treated as the end of an altitude
			// change.
			NavigationPoint<?> pNext = i < result.path.size() - 1 ? result.path.get(i + 1) : null;
			NavigationPoint<?> pPrev = i > 0 ? result.path.get(i - 1) : null;
			// Examples with previous, current and next altitudes: 1000/1000/1000 is Cruise,
			// 1000/1000/1500 is AltChangeStart, 1000/1500/1500 is AltChangeEnd, 1000/1500/2000 is
			// ContinueAltChange, and 1000/1500/1000 is Triangle.
			PointType pointType;
			if (pNext == null)
				pointType = PointType.AltChangeEnd;
			else if (pPrev == null)
				pointType = PointType.AltChangeStart;
			else if (oT.eq(pPrev.altitude(), p.altitude()) && oT.eq(p.altitude(), pNext.altitude()))
				pointType = PointType.Cruise;
			else if (oT.eq(pPrev.altitude(), p.altitude()))
				pointType = PointType.AltChangeStart;
			else if (oT.eq(p.altitude(), pNext.altitude()))
				pointType = PointType.AltChangeEnd;
			else if ((oT.gt(p.altitude(), pPrev.altitude()) && oT.gt(pNext.altitude(), p.altitude())) || (oT.st(p.altitude(), pPrev.altitude()) && oT.st(pNext.altitude(), p.altitude())))
				pointType = PointType.ContinueAltChange;
			else
				pointType = PointType.Triangle;

			boolean bSetAltitude = false;
			switch (pointType) {
				case AltChangeEnd:
				case Triangle:
					// For a first climb/descent point or a peak or valley, the altitude goes on
					// the pending leg as "from here". Without a pending leg, it goes on this
					// point's own leg.
					if (p.type == NavigationPoint.eType.FirstClimbDescent || pointType == PointType.Triangle) {
						if (insertLegAt >= 0) {
							r.setAltitudeForLeg(context, new Leg.PlannedAltitude(p.altitude(), Leg.PlannedAltitude.eAltitudeTypes.fromHere), insertLegAt);
							insertLegAt = -1;
							bInsertWaypointLeg = true;
						} else
							bSetAltitude = true;
					} else {
						// Otherwise this point's own leg gets a "reached here" altitude, except a
						// final airport. A pending SecondClimbDescent leg is removed, because its
						// altitude is now given here.
						bSetAltitude = pNext == null && p.type == NavigationPoint.eType.Waypoint && p.wp instanceof Airport ? false : true;
						if (insertLegAt >= 0 && !bInsertWaypointLeg) r.removeLeg(context, insertLegAt);
					}
					insertLegAt = -1;
					break;
				case ContinueAltChange:
					break;
				case Cruise:
				case AltChangeStart:
					insertLegAt = -1;
					bInsertWaypointLeg = true;
					break;
			}

			// Only Waypoint and SecondClimbDescent points become legs. FirstClimbDescent points
			// only supply altitudes to earlier legs.
			if (p.type == NavigationPoint.eType.Waypoint || p.type == NavigationPoint.eType.SecondClimbDescent) {
				r.addLeg(context, p.wp);
				if (bSetAltitude) {
					r.setAltitudeForLeg(context, new Leg.PlannedAltitude(p.altitude(), Leg.PlannedAltitude.eAltitudeTypes.reachedHere), r.getLegCount() - 1);
					insertLegAt = -1;
					bInsertWaypointLeg = true;
				} else if (insertLegAt < 0) {
					// A leg added without an altitude becomes the pending leg, unless an earlier
					// leg is already pending.
					insertLegAt = r.getLegCount() - 1;
					bInsertWaypointLeg = p.type == NavigationPoint.eType.Waypoint;
				}
			}
		}
	}

	/**
	 * Switches between the form or result state and the running state, with animation.
	 */
	private void setProgressVisibility(boolean bVisible) {
		oT.Views.beginAnimation(ui.getRoot());

		if (bVisible) {
			// While searching, a touch outside the dialog does not close it. The cancel flag is
			// reset here so an earlier cancel cannot stop the new run.
			setFinishOnTouchOutside(false);
			cancelAutoRouting.set(false);
			routingInProgress.set( true );
			showRoute(false);
			ui.ctDialogForm.setVisibility(View.GONE);
			ui.ctParameterSummary.setVisibility(View.VISIBLE);

			// INVISIBLE rather than GONE keeps the summary layout stable and makes the summary
			// click handler ignore taps.
			ui.pbParameterSummaryEdit.setVisibility(View.INVISIBLE);
			ui.progressBar.setVisibility(View.VISIBLE);
			ui.txtProgress.setVisibility(View.VISIBLE);
			ui.txtProgress.setText("");
			ui.txtProgress.post(rUpdateProgress);
			ui.livePath.setVisibility(View.VISIBLE);
		} else {
			setFinishOnTouchOutside(true);
			// Clearing this stops rUpdateProgress from reposting itself after its next run.
			routingInProgress.set( false );
			ui.pbParameterSummaryEdit.setVisibility(View.VISIBLE);
			ui.progressBar.setVisibility(View.GONE);
			ui.txtProgress.setVisibility(View.GONE);
			ui.livePath.setVisibility(View.GONE);
		}
	}


	/**
	 * Rebuilds the result list each time it is shown. Apply and save buttons appear only when a
	 * path exists.
	 */
	private void showRoute(boolean bVisible) {
		if (bVisible) {
			ui.livePath.setVisibility(View.VISIBLE);
			ui.ctRoute.setVisibility(View.VISIBLE);
			ui.ctRoute.removeAllViews();
			ui.txtResultTitle.setVisibility(View.VISIBLE);
			if (unrestricted) ui.txtResultInfo.setVisibility(View.VISIBLE);
			if (result == null) {
				// No result found: Show a "No route found" message
				ViewAutorouterRouteitemBinding routeItem = ViewAutorouterRouteitemBinding.inflate(getLayoutInflater());
				routeItem.getRoot().setCompoundDrawables(null, null, null, null);
				routeItem.getRoot().setText(R.string.autorouter_noroute);
				ui.ctRoute.addView(routeItem.getRoot());

				ui.txtResultInfo.setText(getString(R.string.autorouter_result_info)
										.replace("{direct}", "-")
										.replace("{route_length}", "-")
										.replace("{cost}", "-")
										.replace("{time}", oT.DateTime.getTimeStr(context, (oT.DateTime.getUTCdatetimeAsDate().getTime() - progressStatus.dStart.getTime()) / 1000, true, true))
										.replace("{nodes}", progressStatus.openNodeCount)
										.replace("{memory}", progressStatus.memoryUsage)
				);
			} else {
				ui.livePath.addRoute(result.path, true);

				ui.pbApplyRoute.setVisibility(View.VISIBLE);
				if (unrestricted) ui.pbSaveRoute.setVisibility(View.VISIBLE);

				// Altitude of the previously listed point, used to pick the climb, descent or
				// cruise icon and to decide whether to print an altitude.
				double prevAlt = Double.NEGATIVE_INFINITY;
				double routeLength = 0;
				NavigationPoint<?> prevWP = null;
				for (int i = 0; i < result.path.size(); ++i) {
					NavigationPoint<?> p = result.path.get(i);
					// Second climb/descent points are left out of the list, the icon comparison
					// and the route length.
					if (p.type == NavigationPoint.eType.SecondClimbDescent) continue;

					ViewAutorouterRouteitemBinding routeItem = ViewAutorouterRouteitemBinding.inflate(getLayoutInflater());
					String name = "";
					if (p.type == NavigationPoint.eType.Waypoint) {
						if (p.wp instanceof Airport)
							name = ((Airport) (p.wp)).icao.isEmpty() ? ((Airport) (p.wp)).name : ((Airport) (p.wp)).icao;
						else if (p.wp instanceof Navaid)
							name = ((Navaid) p.wp).ident;
						else if (p.wp instanceof ReportingPoint)
							name = ((ReportingPoint) p.wp).ident;
						else if (p.wp instanceof MaxIntervalWaypoint)
							name = p.wp.toString();
						else if (p.wp instanceof UserWaypoint)
							name = ((UserWaypoint) p.wp).getName();
						else
							name = p.wp.toString();
						// Route length sums great-circle distances only between consecutive
						// Waypoint points, so climb and descent points add no length.
						if (prevWP != null)
							routeLength += oT.Geo.getDistance(prevWP, p);
						prevWP = p;
					}
					// The first item has no icon and no padding. Later items show the altitude
					// only where it changes and never on the last point; for example, going from
					// 900 m to 1200 m shows a climb icon and "ABC, 1200 m" in metres.
					if (i != 0) {
						routeItem.getRoot().setCompoundDrawables(oT.getDrawable(context, p.altitude() > prevAlt ? R.drawable.cd_climb : p.altitude() < prevAlt ? R.drawable.cd_descent : R.drawable.cd_cruise), null, null, null);
						if (i != result.path.size() - 1 && p.altitude() != prevAlt)
							name += (name.isEmpty() ? "" : ", ") + oT.Conversion.format(context, p.altitude(), "m", unitPrefs.getUnitHeightAndAltitude(), 0, true);
					} else {
						routeItem.getRoot().setCompoundDrawables(null, null, null, null);
						routeItem.getRoot().setPadding(0,0,0,0);
					}

					routeItem.getRoot().setText(name);
					prevAlt = p.altitude();

					// Each item gets a fixed height of 24 dp and wraps inside the flexbox.
					ui.ctRoute.addView(routeItem.getRoot(), new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, oT.Graphics.cDP2PX(context, 24)));
				}

				ui.txtResultInfo.setText(getString(R.string.autorouter_result_info)
										.replace("{direct}", oT.Conversion.format(context, oT.Geo.getDistance(result.path.get(0), result.path.get(result.path.size() - 1)), "m", unitPrefs.getUnitDistance(), 0))
						                .replace("{route_length}", oT.Conversion.format(context, routeLength, "m", unitPrefs.getUnitDistance(), 0))
										.replace("{cost}", String.valueOf(result.totalCost))
										.replace("{time}", oT.DateTime.getTimeStr(context, (oT.DateTime.getUTCdatetimeAsDate().getTime() - progressStatus.dStart.getTime()) / 1000, true, true ))
										.replace("{nodes}", progressStatus.openNodeCount)
										.replace("{memory}", progressStatus.memoryUsage)
				);
			}
		} else {
			ui.ctRoute.setVisibility(View.GONE);
			ui.pbApplyRoute.setVisibility(View.GONE);
			ui.pbSaveRoute.setVisibility(View.GONE);
			ui.txtResultTitle.setVisibility(View.GONE);
			ui.txtResultInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * Bridges A* to the UI: polls the cancel flag, records the best heuristic distance (3
	 * decimals) with the partial path, and records the "expanded / open" counts. The path is
	 * passed to the live view only for Waypoint nodes.
	 */
	private final AStar.Listener<NavigationPoint<?>> AStarListener = new AStar.Listener<>() {

		@Override
		public boolean shouldAbort() {
			return cancelAutoRouting.get();
		}

		@Override
		public void onNewMinimum(double heuristic, NavigationPoint<?> node, List<NavigationPoint<?>> path) {
			progressStatus.minDistance = oT.Conversion.format(context, heuristic, "m", unitPrefs.getUnitDistance(), 3);
			ui.livePath.addRoute(path, false);
		}

		@Override
		public void onExpandingNode(int expandedNodes, int openNodes, NavigationPoint<?> node, double height, List<NavigationPoint<?>> path) {
			progressStatus.openNodeCount = expandedNodes + " / " + openNodes;
			ui.livePath.addExpandedNode(node, node.type != NavigationPoint.eType.Waypoint ? null : path);
		}
	};

	/**
	 * Draws every node the map creates as an open node. Filtered nodes are not shown.
	 */
	private final NavigationMap.Listener NavigationMapListener = new NavigationMap.Listener() {

		@Override
		public void onNewNode(NavigationPoint<?> node) {
			ui.livePath.addOpenNode(node);
		}

		@Override
		public void onFilterNodes(List<Node<NavigationPoint<?>>> filteredNodes) {

        }
    };

	/**
	 * Refreshes the progress text with the elapsed whole seconds since dStart. It reposts itself
	 * every 1000 ms while a search runs and has not been cancelled.
	 */
	private final Runnable rUpdateProgress = new Runnable() {
		public void run() {
			ui.txtProgress.setText(getString(R.string.autorouter_progress)
					.replace("{min_distance}", progressStatus.minDistance)
					.replace("{open_count}", progressStatus.openNodeCount)
					.replace("{memory}", progressStatus.memoryUsage)
					.replace("{time}", oT.DateTime.getTimeStr(context, (oT.DateTime.getUTCdatetimeAsDate().getTime() - progressStatus.dStart.getTime()) / 1000, true, true)));
			if (!cancelAutoRouting.get() && routingInProgress.get())
				ui.txtProgress.postDelayed(rUpdateProgress, 1000);
		}
	};

	/**
	 * Fields start as "-" so the templates show a dash until the first callback supplies a value.
	 */
	private static class ProgressStatus {
		String minDistance = "-";
		String openNodeCount = "-";
		String memoryUsage = "-";
		Date dStart;

		public ProgressStatus(Date now) {
			dStart = now;
		}
	}

	/**
	 * Serialized to JSON between runs. Lengths and buffers are in metres and the terrain buffer is
	 * in feet. Cruise altitude is kept on the route instead.
	 */
	private static class AutoRouterSettings {
		public AStar.Mode mode;
		public IntegerList waypointTypes;
		public IntegerList blockedAirspaces;
		public double verticalBuffer;
		public double lateralBuffer;
		public int terrainSafetyBufferFt;
		public double maxLegLength;
		public double minLegLength;

		public AutoRouterSettings(AStar.Mode mode, IntegerList waypointTypes, IntegerList blockedAirspaces, double verticalBuffer, double lateralBuffer, int terrainSafetyBufferFt, double maxLegLength, double minLegLength) {
			this.mode = mode;
			this.waypointTypes = waypointTypes;
			this.blockedAirspaces = blockedAirspaces;
			this.verticalBuffer = verticalBuffer;
			this.lateralBuffer = lateralBuffer;
			this.terrainSafetyBufferFt = terrainSafetyBufferFt;
			this.maxLegLength = maxLegLength;
			this.minLegLength = minLegLength;
		}
	}

	/**
	 * onCreate treats a null return as "no saved settings" and falls back to defaults.
	 */
	private AutoRouterSettings loadSettings(Context context) {
		return oT.Json.fromJsonFile(context, "settings/auto_router_settings.json", AutoRouterSettings.class);
	}
	/**
	 * Writes the cruise altitude to the active route and every other value to the JSON file.
	 */
	private void saveSettings( Context context, AStar.Mode mode, IntegerList waypointTypes, double cruiseAlt,
							    IntegerList blockedAirspaces, double verticalBuffer, double lateralBuffer, int terrainSafetyBuffer, double maxLegLength, double minLegLength ) {
		ActiveRoute.get(context).setCruiseAltitude( context, cruiseAlt );
		AutoRouterSettings settings = new AutoRouterSettings(mode, waypointTypes, blockedAirspaces, verticalBuffer, lateralBuffer, terrainSafetyBuffer, maxLegLength, minLegLength);
		oT.Json.toJsonFile(context, "settings/auto_router_settings.json", settings);
	}

	/**
	 * Reuses the first folder with the auto-router name if one exists. Otherwise it inserts a new
	 * folder, and the listener receives the uid once the insert completes.
	 */
	private void ensureRoutesFolderExists(Context context, OnInsertListener onFolderIsAvailable ) {
		dbRouteFolder folder = DataTools.getDB(context).routeFolderDao().getFirstByName(ROUTES_FOLDER_NAME);
		if ( folder != null ) {
			onFolderIsAvailable.onInserted(context, folder.uid);
		} else {
			RouteFolder newFolder = new RouteFolder(ROUTES_FOLDER_NAME);
			Data.Sync.insert(context, "route_folder", newFolder, onFolderIsAvailable);
		}
	}

	/**
	 * Modes without their own case, including Optimum, use the optimum label.
	 */
	private String AStarModeToDisplayString(Context context, AStar.Mode mode) {
		return switch (mode) {
			case OptimumFiltered -> context.getString(R.string.autorouter_mode_optimum_filtered);
			case Targeted -> context.getString(R.string.autorouter_mode_targeted);
			case TargetedFiltered -> context.getString(R.string.autorouter_mode_targeted_filtered);
			default -> context.getString(R.string.autorouter_mode_optimum);
		};
	}

	/**
	 * Types without their own case, including Airspaces, use the airspaces label.
	 */
	private String WaypointTypeToDisplayString(Context context, NavigationMap.WaypointType type) {
		switch (type) {
			case Terrain:
				return context.getString(R.string.autorouter_waypointType_terrain);
			case TerrainFullDistance:
				return context.getString(R.string.autorouter_waypointType_terrain_fullDistance);
			default:
				return context.getString(R.string.autorouter_waypointType_airspaces);
		}
	}
}
