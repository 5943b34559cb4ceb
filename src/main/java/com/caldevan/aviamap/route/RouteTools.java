/*
 * Keeps the map, the waypoint drawer and its menus in step with the active route, and runs the
 * dialogs that save, copy, reverse, import and close routes and sort them into folders.
 * updateUIWithActiveRoute is the common entry point: it notifies the route location interface,
 * refreshes the drawer according to a mode, and redraws the route overlays. The route is read from
 * ActiveRoute, and the overlay references are shared through Data. The refactor dialog checks the
 * name against routes in the chosen folder, may copy and reverse the route, saves it, and only
 * then files it. A folder keeps its members as a list of route uids inside its row, so the folder
 * helpers scan every folder and push each changed row through Data.Sync; a route in no folder
 * counts as the main folder, which appears as the first spinner entry with an empty name.
 */
package com.caldevan.aviamap.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.mapboxsdk.geometry.LatLng;
import co.melvetro.mapboxsdk.overlay.ItemizedIconOverlay;
import co.melvetro.mapboxsdk.overlay.Marker;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.db.RouteDao;
import com.caldevan.aviamap.db.RouteFolderDao;
import com.caldevan.aviamap.db.dbRoute;
import com.caldevan.aviamap.db.dbRouteFolder;
import com.caldevan.aviamap.map.extensions.MapListener;
import com.caldevan.aviamap.route.mainscreen.RouteOverlay;
import com.caldevan.aviamap.route.manager.RouteFolder;
import com.caldevan.aviamap.route.planning.RoutePlanningActivity;
import com.caldevan.aviamap.route.verify.Analysis;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteTools {

	/**
	 * Redraws the active route as a RouteOverlay plus an icon overlay holding one marker per leg,
	 * and zooms to the route's bounding box when bPanToRoute is set.
	 */
	private static void updateRouteOnMap(final MainActivity mainActivity, final boolean bPanToRoute) {
		if(mainActivity.ui == null) return;


		// The previous overlays come off the map before the leg count is checked, so a route with
		// no legs ends up with nothing drawn, while Data still references the removed overlays.
		if(mainActivity.userWaypointsOverlay!=null) mainActivity.userWaypointsOverlay.checkClearCacheForActiveRoute(mainActivity.aggregateAIPOverlay);
		if(Data.routeOverlay!=null) mainActivity.ui.mapview.removeOverlay(Data.routeOverlay);
		if(Data.routeMarkers!=null) mainActivity.ui.mapview.removeOverlay(Data.routeMarkers);

		// Populate new route overlays
		final Route route = ActiveRoute.get(mainActivity);
		if(route.getLegCount() == 0) return;

		Data.routeOverlay = new RouteOverlay(mainActivity);
		// The route overlay gets index 30 and the marker overlay index 31, one above it.
		Data.routeOverlay.setOverlayIndex(30);
		// The new overlay copies the location overlay's hidden flag; without a location overlay it
		// keeps its own default.
		if(mainActivity.locationOverlay!=null) Data.routeOverlay.setTemporarilyHideNextWP(mainActivity.locationOverlay.getHidden());
		mainActivity.ui.mapview.addOverlay(Data.routeOverlay);

		final Projection projection = mainActivity.ui.mapview.getProjection();
		// Each marker description holds the leg kind and id separated by a space, for example
		// "navaid 42". getWaypointDataByMarker splits it on that space to look the item up again.
		// "directToOrigin" and "tempMarkers" carry no id and map back to plain coordinates.
		List<Marker> tempMarkers = new ArrayList<>(route.getLegCount());
		for (Leg leg : route.getAllLegs()) {
			switch(leg.getType()) {
				case airport:
					Marker myMarker = new Marker(mainActivity.ui.mapview, leg.getAirport().icao, "airport " + leg.getAirport().id, new LatLng(leg.getAirport().coords.lat(), leg.getAirport().coords.lng()));
					myMarker.setMarker(Tools.getRouteMapIcon(mainActivity, leg, projection));
					myMarker.setHotspot(Marker.HotspotPlace.CENTER);
					// Only airport, navaid and reporting-point markers are set to keep facing
					// north; the other kinds leave Marker's default.
					myMarker.setKeepFacingNorth(true);
					tempMarkers.add(myMarker);
					break;
				case navaid:
					Marker myMarker2 = new Marker(mainActivity.ui.mapview, leg.getNavaid().ident, "navaid "+leg.getNavaid().id, new LatLng(leg.getNavaid().coords.lat(), leg.getNavaid().coords.lng()));
					myMarker2.setMarker(Tools.getRouteMapIcon(mainActivity, leg, projection));
					myMarker2.setHotspot(Marker.HotspotPlace.CENTER);
					myMarker2.setKeepFacingNorth(true);
					tempMarkers.add(myMarker2);
					break;
				case reportingPoint:
					Marker myMarker3 = new Marker(mainActivity.ui.mapview, leg.getReportingPoint().ident, "reportingPoint " + leg.getReportingPoint().id, new LatLng(leg.getReportingPoint().coords.lat(), leg.getReportingPoint().coords.lng()));
					myMarker3.setMarker(Tools.getRouteMapIcon(mainActivity, leg, projection));
					myMarker3.setHotspot(Marker.HotspotPlace.CENTER);
					myMarker3.setKeepFacingNorth(true);
					tempMarkers.add(myMarker3);
					break;
				case userWaypoint:
					// The description is "userWaypoint activeRoute" followed by leg.id, so leg.id
					// 3 gives "userWaypoint activeRoute3", which the reader turns back into
					// getLeg(3).
					Marker myMarker4 = new Marker(mainActivity.ui.mapview, "Some title", "userWaypoint activeRoute"+ leg.id, new LatLng(leg.getUserWaypoint().lat(), leg.getUserWaypoint().lng()));
					myMarker4.setMarker(Tools.getRouteMapIcon(mainActivity, leg, projection));
					myMarker4.setHotspot(Marker.HotspotPlace.CENTER);
					tempMarkers.add(myMarker4);
					break;
				case directToOrigin:
					Marker myMarker6 = new Marker(mainActivity.ui.mapview, "Some title", "directToOrigin", new LatLng(leg.getWaypoint().lat(), leg.getWaypoint().lng()));
					myMarker6.setMarker(Tools.getRouteMapIcon(mainActivity, leg, projection));
					myMarker6.setHotspot(Marker.HotspotPlace.CENTER);
					tempMarkers.add(myMarker6);
					break;
				// Every other leg type, such as plain waypoints, is placed with getWaypoint and a
				// generic description.
				default:
					Marker myMarker5 = new Marker(mainActivity.ui.mapview, "Some title", "tempMarkers", new LatLng(leg.getWaypoint().lat(), leg.getWaypoint().lng()));
					myMarker5.setMarker(Tools.getRouteMapIcon(mainActivity, leg, projection));
					myMarker5.setHotspot(Marker.HotspotPlace.CENTER);
					tempMarkers.add(myMarker5);

			}
		}
		// Taps on route markers go to a MapListener bound to this activity.
		Data.routeMarkers = new ItemizedIconOverlay(tempMarkers, new MapListener(mainActivity));
		Data.routeMarkers.setOverlayIndex(31);
		mainActivity.ui.mapview.addOverlay(Data.routeMarkers);
		// updateUIWithActiveRoute passes true here only in the autoEnable head-up mode.
		if (bPanToRoute) {
			mainActivity.ui.mapview.zoomToBoundingBox(route.getBoundingBox());
		}
	}

	
	/**
	 * In notAtAll mode the route location interface is not called. updateOnly and autoEnable both
	 * notify it. autoEnable also passes true and makes the map zoom to the route.
	 */
	public enum eHeadUpUpdateModes {
		updateOnly,
		autoEnable,
		notAtAll
	}
	/**
	 * Selects how much of the drawer updateUIWithActiveRoute refreshes. complete rebuilds the
	 * list, the info panel and the menu. totalsOnly recomputes only the analysis, toolbarOnly only
	 * the menu items and title, and notAtAll leaves the drawer alone.
	 */
	@SuppressWarnings("unused")
	public enum eDrawerUpdateModes {
		complete,
		@Deprecated
		totalsOnly,
		@Deprecated
		toolbarOnly,
		notAtAll
	}
	/**
	 * Shows one of three states: the leg list with totals, a hint to add the first waypoint, or a
	 * hint to download a map when no tile is present. Menu items are refreshed first, and the list
	 * adapter last.
	 */
	private static void updateRouteListDrawer(final MainActivity mainActivity) {
		if(mainActivity == null) return;
		updateRouteDrawerMenuItems(mainActivity);
		if(Data.aip.isAnyTileDownloaded(mainActivity)) {
			Route activeRoute = ActiveRoute.get(mainActivity);
			if (activeRoute.getLegCount()>0) {
				mainActivity.findViewById(R.id.waypointDrawer_InfoContainer).setVisibility(View.GONE);
				mainActivity.findViewById(R.id.waypointDrawer_List).setVisibility(View.VISIBLE);
				updateRouteTotalsDrawer(mainActivity);
			} else {
				oT.Views.setFieldText(mainActivity, R.id.waypointDrawer_InfoText, mainActivity.getString(R.string.drawer_hint_addFirstWaypoint));
				((ImageView)mainActivity.findViewById(R.id.waypointDrawer_InfoImg)).setImageDrawable(oT.getDrawable(mainActivity, R.drawable.ic_add_first_waypoint_64dp));
				mainActivity.findViewById(R.id.waypointDrawer_InfoContainer).setVisibility(View.VISIBLE);
				mainActivity.findViewById(R.id.waypointDrawer_List).setVisibility(View.GONE);
			}
			// The auto-route footer is attached only when the route has exactly two legs. The
			// getParent checks stop it from being added twice or removed when it is not attached.
			// It is added with no data and is not selectable.
			if(activeRoute.getLegCount() == 2) {
				if(mainActivity.uiDrawerAutoRoute.getRoot().getParent() == null) mainActivity.ui.waypointsDrawer.waypointDrawerList.addFooterView(mainActivity.uiDrawerAutoRoute.getRoot(), null, false);
			} else {
				if(mainActivity.uiDrawerAutoRoute.getRoot().getParent() != null) mainActivity.ui.waypointsDrawer.waypointDrawerList.removeFooterView(mainActivity.uiDrawerAutoRoute.getRoot());
			}
		} else {
			oT.Views.setFieldText(mainActivity, R.id.waypointDrawer_InfoText, mainActivity.getString(R.string.drawer_hint_downloadMap));
			((ImageView)mainActivity.findViewById(R.id.waypointDrawer_InfoImg)).setImageDrawable(oT.getDrawable(mainActivity, R.drawable.ic_file_download_grey_600_48dp));
			mainActivity.findViewById(R.id.waypointDrawer_InfoContainer).setVisibility(View.VISIBLE);
			mainActivity.findViewById(R.id.waypointDrawer_List).setVisibility(View.GONE);
			// With no tile downloaded, the footer is removed whatever the leg count.
			if(mainActivity.uiDrawerAutoRoute.getRoot().getParent() != null) mainActivity.ui.waypointsDrawer.waypointDrawerList.removeFooterView(mainActivity.uiDrawerAutoRoute.getRoot());
		}
		// Runs in every branch, including when no tile is downloaded.
		mainActivity.WaypointAdapter.update();

	}
	/**
	 * With no tile downloaded, every route action is hidden and the title is reset. Otherwise the
	 * title shows the route name only once the route has been saved. Close and save need at least
	 * one leg. Reverse, auto route and navigation need two or more, and only one of start or stop
	 * shows, chosen by Data.bRouteNavigationEnabled. Example: a one-leg route shows close and save
	 * and hides the rest.
	 */
	public static void updateRouteDrawerMenuItems(final MainActivity mainActivity) {
		if(!Data.aip.isAnyTileDownloaded(mainActivity)) {
			mainActivity.setTitleOfWaypointsDrawer(mainActivity.getString(R.string.waypoints));
			mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_start_navigation, false);
			mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_stop_navigation, false);
			mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_close_route, false);
			mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_save_route, false);
			mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_reverse_route, false);
			mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_auto_route, false);

			mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_route_management, false);
			mainActivity.setVisibilityOfMainMenuItem(R.id.action_route_management, false);
		} else {
			mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_route_management, true);
			// Route management always shows in the drawer menu here, but shows in the main menu
			// only when oT.Device.isTablet returns true.
			mainActivity.setVisibilityOfMainMenuItem(R.id.action_route_management, oT.Device.isTablet(mainActivity));

			Route activeRoute = ActiveRoute.get(mainActivity);
			if (activeRoute.getHasBeenSaved()) mainActivity.setTitleOfWaypointsDrawer(activeRoute.getName(mainActivity));
			else mainActivity.setTitleOfWaypointsDrawer(mainActivity.getString(R.string.waypoints));
			if (activeRoute.getLegCount()>0) {
				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_close_route, true);
				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_save_route, true);
			} else {
				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_close_route, false);
				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_save_route, false);
			}
			if(activeRoute.getLegCount()>=2) {
				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_reverse_route, true);
				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_auto_route, true);





				if(Data.bRouteNavigationEnabled) {
					mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_start_navigation, false);
					mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_stop_navigation, true);
				} else {
					mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_start_navigation, true);
					mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_stop_navigation, false);
				}

			} else {
				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_reverse_route, false);
				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_auto_route, false);

				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_start_navigation, false);
				mainActivity.setVisibilityOfWaypointsMenuItem(R.id.action_stop_navigation, false);
			}
		}
	}
	/**
	 * Builds a new Analysis of the active route on every call and passes it to the general info
	 * section.
	 */
	private static void updateRouteTotalsDrawer(final MainActivity mainActivity) {
		if(mainActivity == null) return;
		Analysis rp = new Analysis(mainActivity, ActiveRoute.get(mainActivity));
		mainActivity.uiRouteInfo.generalInfo.setAnalysis(rp);
	}
	/**
	 * Asks only when the route has changed and has either been saved before or has legs, so a
	 * changed, empty, never-saved route gets no prompt. Saved routes get yes/no wording and
	 * unsaved ones get save/discard wording. Confirming opens the refactor dialog in SaveRoute
	 * mode and hands it the listener, so the listener runs after saving. Declining runs the
	 * listener at once, and so does the case where no prompt is needed.
	 */
	public static void UIAskToSaveRoute(final Context context, final oTD.OnActionCompletedListener onFinishedListener) {
		final Route activeRoute = ActiveRoute.get(context);
		if (activeRoute.getHasBeenChanged() && (activeRoute.getHasBeenSaved() || activeRoute.getLegCount() > 0)) {
			oT.Alert.TwoButtons(context,
					activeRoute.getHasBeenSaved() ? R.string.alert_ask_save_route_title : R.string.alert_ask_save_route_title_notsavedyet,
					activeRoute.getHasBeenSaved() ? R.string.alert_ask_save_route : R.string.alert_ask_save_route_notsavedyet,
					activeRoute.getHasBeenSaved() ? co.melvetro.ot.R.string.yes : R.string.alert_save_route_okBtn, activeRoute.getHasBeenSaved() ? co.melvetro.ot.R.string.no : R.string.alert_save_route_discard, (dialog, which) -> UIRefactorRoute(context, activeRoute, eRefactorRouteDialogModes.SaveRoute, onFinishedListener), (dialog, which) -> {
						if (onFinishedListener != null)
							onFinishedListener.onActionCompleted();
					});
		} else {
			onFinishedListener.onActionCompleted();
		}
	}
	/**
	 * Shared by the dialog view builder and UIRefactorRoute to choose the texts, the visible
	 * fields and whether the route gets reversed.
	 */
	public enum eRefactorRouteDialogModes { RefactorRoute, SaveRoute, ReverseRoute, ImportRoute }

	/**
	 * Builds the dialog body: name field, rename/copy radio group, and folder spinner with a
	 * new-folder button, then applies the texts and visibility for the mode.
	 */
	private static View getRefactorRouteAlertView(final Context context, final Route route, eRefactorRouteDialogModes eMode) {
		@SuppressLint("InflateParams") View alert = View.inflate(context, R.layout.dialog_route_refactor, null);

		final EditText etName = alert.findViewById(R.id.txt_Name);
		etName.setInputType(InputType.TYPE_CLASS_TEXT);

		final RadioButton rbRename = alert.findViewById(R.id.rb_rename);
		final RadioButton rbCopy = alert.findViewById(R.id.rb_copy);
		// When the group is hidden, no radio is checked (ReverseRoute checks rename further down).
		// UIRefactorRoute then copies a saved route and saves an unsaved route in place.
		if (!route.getHasBeenSaved() || eMode == eRefactorRouteDialogModes.ImportRoute) {
			alert.findViewById(R.id.rb_group).setVisibility(View.GONE);
		} else {
			rbRename.setChecked(true);
		}

		final ImageView icFolder = alert.findViewById(R.id.ic_folder);
		final Spinner spFolder = alert.findViewById(R.id.spinner_folder);
		final ImageButton btnNewFolder = alert.findViewById(R.id.btn_new_folder);

		// Populate the spinner with the list of folders
		updateSpinnerWithFolders(context, spFolder, route);

		// When the 'Add new folder' button is clicked, the sub dialog which asks for name, will be opened...
		btnNewFolder.setOnClickListener(v -> UICreateRenameRouteFolder(context, -1, () ->
				// ... and when that dialog successfully completed, refresh the spinner list
				updateSpinnerWithFolders(context, spFolder, route)
		));

		//
		// MODE SPECIFIC STUFF
		//
		switch(eMode) {
			case RefactorRoute:
				alert.findViewById(R.id.alert_refactor_route_msg).setVisibility(View.GONE);
				rbRename.setText(R.string.alert_refactor_route_rename_move);
				rbCopy.setText(R.string.alert_refactor_route_copy);
				etName.setText(route.getName(context));
				break;
			case SaveRoute:
				alert.findViewById(R.id.alert_refactor_route_msg).setVisibility(View.GONE);
				rbRename.setText(R.string.alert_save_route_rb_rename);
				rbCopy.setText(R.string.alert_save_route_rb_copy);
				etName.setText(route.getName(context));
			break;
			case ImportRoute:
				oT.Views.setFieldText(alert, R.id.alert_refactor_route_msg, R.string.alert_import_route_import_successful);
				etName.setText(route.getName(context));
				break;
			case ReverseRoute:
				// This is read after the spinner is filled, so it is the position of the route's
				// current folder. The auto name runs from the last leg to the first, matching the
				// reversed order, and is offered only for a copy.
				final int previousFolderPosition = spFolder.getSelectedItemPosition();
				final String previousName = route.getName(context);
				final String autoReverseRouteNameNewFile = route.getAutoName(context, route.getLeg(route.getLegCount()-1), route.getLeg(0));
				oT.Views.setFieldText(alert, R.id.alert_refactor_route_msg, R.string.alert_reverse_route_msg);
				rbRename.setText(R.string.alert_reverse_route_replace);
				rbRename.setChecked(true);
				rbCopy.setText(R.string.alert_reverse_route_copy);
				// Choosing copy shows the folder and name fields and fills in the reversed auto
				// name. Switching back to replace hides them and restores the earlier folder and
				// name, so a replace keeps the route's name and folder.
				rbCopy.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if(isChecked) {
						icFolder.setVisibility(View.VISIBLE);
						spFolder.setVisibility(View.VISIBLE);
						btnNewFolder.setVisibility(View.VISIBLE);
						etName.setVisibility(View.VISIBLE);
						etName.setText(autoReverseRouteNameNewFile);
					} else {
						icFolder.setVisibility(View.GONE);
						spFolder.setVisibility(View.GONE);
						btnNewFolder.setVisibility(View.GONE);
						spFolder.setSelection(previousFolderPosition);
						etName.setVisibility(View.GONE);
						etName.setText(previousName);
					}
				});
				// Replace is the starting choice, so the folder and name fields start hidden and
				// hold the current name.
				icFolder.setVisibility(View.GONE);
				spFolder.setVisibility(View.GONE);
				btnNewFolder.setVisibility(View.GONE);
				etName.setVisibility(View.GONE);
				etName.setText(previousName);
				// For a never-saved route the group is hidden but rename stays checked, so
				// UIRefactorRoute only reverses and renames it in memory without saving.
				if(!route.getHasBeenSaved()) alert.findViewById(R.id.rb_group).setVisibility(View.GONE);
				break;
		}


		return alert;
	}
	/**
	 * Position 0 is the main-folder label, followed by the DAO's folder names. A route in no
	 * folder yields "", indexOf returns -1, and Math.max turns that into 0, the main folder.
	 * Example: folders A and B with the route in B give [main, A, B], and index 2 is selected.
	 */
	private static void updateSpinnerWithFolders(Context context, Spinner spFolder, Route forSelectedItem) {
		List<String> folders = getRouteFolderNames(context);
		folders.add(0, context.getString(R.string.alert_save_route_mainFolder));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, folders);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spFolder.setAdapter(dataAdapter);
		spFolder.setSelection(Math.max(0, folders.indexOf(getRouteFolderNameByRoute(context, forSelectedItem))));
	}
	/**
	 * Reverse mode needs a route with at least two legs; otherwise it logs an error and no dialog
	 * opens. Every other mode reads routeToRefactor at once, so a non-null route is required.
	 */
	static public void UIRefactorRoute(final Context c, final Route routeToRefactor, final eRefactorRouteDialogModes eMode, final oTD.OnActionCompletedListener onFinishedListener) {
		if(eMode == eRefactorRouteDialogModes.ReverseRoute && (routeToRefactor == null || routeToRefactor.getLegCount() < 2)) {
			oT.Logging.log(Log.ERROR, "Route must have at least two waypoints to be able to reverse it.");
			return;
		}

		View alert = getRefactorRouteAlertView(c, routeToRefactor, eMode);

		final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(c, co.melvetro.ot.R.style.ThemeAlertDialog);
		dialogBuilder.setView(alert)
				.setNegativeButton(c.getString(co.melvetro.ot.R.string.cancel), (dialogInterface, i) -> dialogInterface.cancel());

		switch(eMode) {
			case RefactorRoute:
				dialogBuilder.setTitle(R.string.alert_refactor_route_title);
				// The positive click listener is null here. The real handler is set on the button
				// in the show listener, so a failed check can return and leave the dialog open,
				// while onDone dismisses it explicitly.
				dialogBuilder.setPositiveButton(c.getString(R.string.alert_save_route_okBtn), null);
				break;
			case SaveRoute:
				dialogBuilder.setTitle(R.string.alert_save_route_title);
				dialogBuilder.setPositiveButton(c.getString(R.string.alert_save_route_okBtn), null);
				break;
			case ReverseRoute:
				dialogBuilder.setTitle(R.string.alert_reverse_route_title);
				dialogBuilder.setPositiveButton(R.string.alert_reverse_route_okBtn, null);
				break;
			case ImportRoute:
				dialogBuilder.setTitle(R.string.alert_import_route_title);
				dialogBuilder.setPositiveButton(R.string.alert_import_route_okBtn, null);
				break;
		}

		final AlertDialog alertDialog = dialogBuilder.create();
		// The old name and folder are captured before any edit so an unchanged save can be
		// recognised.
		final String oldRouteName = routeToRefactor.getName(c);
		final String oldRouteFolderName = getRouteFolderNameByRoute(c, routeToRefactor);
		alertDialog.setOnShowListener(dialogInterface -> {

			Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			b.setOnClickListener(view -> {
				final EditText etName = alert.findViewById(R.id.txt_Name);
				String newRouteName = (etName.getText() == null)? "": etName.getText().toString();
				if (newRouteName.isEmpty()) {
					oT.Alert.OkOnly(c, "", c.getString(R.string.alert_save_route_enterName_msg));
					return;
				}
				final Spinner spFolder = alert.findViewById(R.id.spinner_folder);
				final RadioButton rbRename = alert.findViewById(R.id.rb_rename);

				// Position 0, the main folder, is represented as an empty folder name.
				String sNewFolderName = (spFolder.getSelectedItemPosition() > 0)? (String)spFolder.getSelectedItem(): "";
				if(sNewFolderName == null) sNewFolderName = "";
				//
				// Check if the new name already exists
				//
				int nExistingRoutesWithThisNewName = validateRouteName(c, sNewFolderName, newRouteName);

				// Check if the user made no changes at all
				if(nExistingRoutesWithThisNewName == 1 && routeToRefactor.getHasBeenSaved() && rbRename.isChecked() && oldRouteName.equals(newRouteName) && oldRouteFolderName.equals(sNewFolderName)) {
					// Ignore and run the onDone code
					nExistingRoutesWithThisNewName = 0;
				}

				// The name is counted among routes in the chosen folder. A count of 1 is the route
				// itself when it is saved, rename is chosen, and name and folder are unchanged, so
				// the count was reset to 0 above. Example: saving "Trip" in A unchanged gives 1,
				// then 0, and it saves again; naming another route "Trip" in A gives 1 and this
				// message.
				if(nExistingRoutesWithThisNewName != 0) {
					oT.Alert.OkOnly(c, c.getString(co.melvetro.views.R.string.empty), c.getString(R.string.alert_save_route_routeExists_msg));
					return;
				}

				// Copy this active route into a separate new route?
				final Route newRoute;
				// A copy is made only for a saved route when rename is unchecked. If the route was
				// the active one, the copy becomes active, and the reversal and new name below
				// apply to the copy while the original object is left unchanged.
				if(!rbRename.isChecked() && routeToRefactor.getHasBeenSaved()) {
					newRoute = new Route(routeToRefactor, true);
					if(routeToRefactor == ActiveRoute.get(c)) ActiveRoute.getInstance(c).setRoute(c, newRoute);
				} else {
					newRoute = routeToRefactor;
				}

				// Reverse the route,
				if(eMode == eRefactorRouteDialogModes.ReverseRoute) {
					// This runs after the copy decision, so with copy chosen only the new route is
					// reversed.
					newRoute.reverse(c);
				}

				//
				// Rename the route if required on the selected route (copy or active, whatever is 'to be saved')
				//
				newRoute.setName(newRouteName);

				//
				// Define what to do when completed
				//
				final oTD.OnActionCompletedListener onDone = () -> {
					// Refreshes whichever screen opened the dialog, runs the caller's listener,
					// and then closes the dialog.
					if(c instanceof MainActivity) {
						updateUIWithActiveRoute((MainActivity)c);
					} else if(c instanceof RoutePlanningActivity) {
						RoutePlanningActivity routePlanningActivity = ((RoutePlanningActivity)c);
						routePlanningActivity.updateTitleAndMenuItems();
						oT.Device.hideKeyboard(c, routePlanningActivity.findViewById(R.id.et_Velocity));
					}
					if (onFinishedListener != null) onFinishedListener.onActionCompleted();
					alertDialog.dismiss();
				};


				//
				// Refactor route
				//
				if(rbRename.isChecked() && !routeToRefactor.getHasBeenSaved()) {
					// Just rename
					onDone.onActionCompleted();
				} else {
					// A never-saved route with rename checked is only renamed in memory above.
					// Every other case saves. sNewFolderName is reassigned earlier, so this final
					// copy is what the lambda captures.
					final String sNewFolderName2 = sNewFolderName;
					// The folder is set inside the save callback, after saving, from newRoute.uid,
					// and setRouteFolderForRoute ignores a negative uid. For the main folder "" is
					// looked up; if no folder has that name the uid is -1, and the route is
					// removed from every folder.
					newRoute.save(c, (context1, savedRoute) -> {
						// Change the folder
						setRouteFolderForRoute(context1, newRoute.uid, getFolderUidByName(context1, sNewFolderName2));
						// Now all the other stuff
						onDone.onActionCompleted();
					});
				}
			});
		});

		// Okay, now we can show the alert
		alertDialog.show();
	}
	/**
	 * The active route is reset only through the listener, so it happens after the user saves or
	 * discards. If the user chooses save and then cancels the refactor dialog, the route stays
	 * open. A RoutePlanningActivity is finished instead of redrawn.
	 */
	static public void UICloseRoute(final Context c) {
		UIAskToSaveRoute(c, () -> {
			ActiveRoute.getInstance(c).reset(c);
			if(c instanceof MainActivity) {
				updateUIWithActiveRoute((MainActivity)c);
			} else if(c instanceof RoutePlanningActivity) {
				((RoutePlanningActivity) c).finish();
			}
		});
	}
	/**
	 * Returns every stored route in DAO order, unsorted.
	 */
	static public List<Route> getListOfRoutes(Context c) {
		final RouteDao dao = DataTools.getDB(c).routeDao();
		List<Route> results = new ArrayList<>();
		for(dbRoute row: dao.getAll()) results.add(row.data);
		return results;
	}
	/**
	 * Uids whose row is missing are skipped. compareTo sorts case-sensitively, so "Zulu" comes
	 * before "alpha".
	 */
	static public List<Route> getListOfRoutes(Context c, long folder_uid) {
		List<Route> results = new ArrayList<>();
		final RouteFolderDao daoRouteFolder = DataTools.getDB(c).routeFolderDao();
		List<Long> listOfRouteIds = daoRouteFolder.getListOfRouteUids(folder_uid);
		if(listOfRouteIds != null) {
			final RouteDao daoRoute = DataTools.getDB(c).routeDao();
			for(Long route_uid: listOfRouteIds) {
				dbRoute row = daoRoute.getById(route_uid);
				if(row != null) results.add(row.data);
			}
		}
		// Always return a list sorted alphabetically
		results.sort((route, t1) -> route.getName(c).compareTo(t1.getName(c)));
		return results;
	}
	/**
	 * Returns the uid of the first folder with exactly this name, or -1 when none matches.
	 */
	@SuppressWarnings("WeakerAccess")
	static public long getFolderUidByName(Context c, String sFolder) {
		final RouteFolderDao dao = DataTools.getDB(c).routeFolderDao();
		dbRouteFolder row = dao.getFirstByName(sFolder);
		if(row != null) return row.uid;
		return -1;
	}
	/**
	 * Null names are dropped, and sorting happens only when the uid list is non-null.
	 */
	@SuppressWarnings("WeakerAccess")
	static public List<String> getListOfRouteNames(Context c, String sFolder) {
		final RouteFolderDao daoRouteFolder = DataTools.getDB(c).routeFolderDao();
		List<Long> listOfRouteIds = daoRouteFolder.getListOfRouteUids(getFolderUidByName(c, sFolder));
		List<String> results = new ArrayList<>();
		if(listOfRouteIds != null) {
			final RouteDao daoRoute = DataTools.getDB(c).routeDao();
			for(Long route_uid: listOfRouteIds) {
				String name = daoRoute.getNameById(route_uid);
				if(name != null) results.add(name);
			}	oT.sortListOfStrings(results, false);
		}
		return results;
	}
	/**
	 * Returns names in DAO order without the main-folder entry.
	 */
	static public List<String> getRouteFolderNames(Context c) {
		List<String> results = new ArrayList<>();
		for(dbRouteFolder row: DataTools.getDB(c).routeFolderDao().getAll()) results.add(row.data.name);
		return results;
	}
	/**
	 * A negative uid returns "" without querying. Otherwise the first folder containing the uid
	 * wins, and "" means the main folder.
	 */
	static public String getRouteFolderNameByRoute(Context c, Route routeToSearchFor) {
		if(routeToSearchFor.uid >= 0) {
			for(dbRouteFolder row: DataTools.getDB(c).routeFolderDao().getAll()) {
				if(row.data.routeIds.contains(routeToSearchFor.uid)) return row.data.name;
			}
		}
		return "";
	}
	/**
	 * A negative route uid is ignored.
	 */
	@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
	static public void setRouteFolderForRoute(Context c, long route_uid, long folder_uid) {
		if(route_uid < 0) return;
		setRouteFolderForRoutes(c, Collections.singletonList(route_uid), folder_uid);
	}
	/**
	 * Leaves the target folder as the only one containing each given route: ids are removed from
	 * other folders and added to the target. Each single change calls Data.Sync.update, so a row
	 * changed for several ids is synced several times. A folder_uid that matches no row strips the
	 * routes from every folder. Example: routes 5 and 7, with 5 in A and target B, leave A without
	 * 5 and B with both.
	 */
	static public void setRouteFolderForRoutes(Context c, List<Long> route_uids, long folder_uid) {
		if(route_uids == null || route_uids.isEmpty()) return;
 		List<dbRouteFolder> listOfFolders = DataTools.getDB(c).routeFolderDao().getAll();
		for(dbRouteFolder row: listOfFolders) {
			for(long route_id: route_uids) {
				boolean bShouldBeAdded = row.uid==folder_uid;
				boolean bIsAdded = row.data.routeIds.contains(route_id);
				// Remove this ID from 'not target folders'
				if(!bShouldBeAdded && bIsAdded) {
					row.data.routeIds.remove(route_id);
					Data.Sync.update(c, "route_folder", row);
				} else if(bShouldBeAdded && !bIsAdded) {
					row.data.routeIds.add(route_id);
					Data.Sync.update(c, "route_folder", row);
				}
			}

		}
	}
	/**
	 * Works like setRouteFolderForRoutes with no target folder.
	 */
	static public void removeRouteFromFolders(Context c, long route_uid) {
		if(route_uid < 0) return;
 		List<dbRouteFolder> listOfFolders = DataTools.getDB(c).routeFolderDao().getAll();
		for(dbRouteFolder row: listOfFolders) {
				if(row.data.routeIds.contains(route_uid)) {
					row.data.routeIds.remove(route_uid);
					Data.Sync.update(c, "route_folder", row);
				}
		}
	}
	/**
	 * A uid with no stored name, such as the -1 passed by the new-folder button, opens create
	 * mode; otherwise the dialog renames that folder. The listener runs only after a create or a
	 * rename.
	 */
	static public void UICreateRenameRouteFolder(final Context c, long folder_uid, final oTD.OnActionCompletedListener onFinishedListener) {
		final RouteFolderDao daoRouteFolder = DataTools.getDB(c).routeFolderDao();

		final String sCurrentFolderName = daoRouteFolder.getNameById(folder_uid);

		oT.Alert.TextInputDialog(c,
				c.getString((sCurrentFolderName == null || sCurrentFolderName.isEmpty())? R.string.alert_routeFolder_create_title:R.string.alert_routeFolder_rename_title),
				c.getString(R.string.alert_routeFolder_create_txtHint),
				sCurrentFolderName,
				c.getString((sCurrentFolderName == null || sCurrentFolderName.isEmpty())? R.string.alert_routeFolder_create_okBtn:R.string.alert_routeFolder_rename_okBtn),
				c.getString(co.melvetro.ot.R.string.cancel),
				new oTD.OnTextInputAlertListener() {
				@Override
				public boolean onConfirm(Context c, String sNewFolderName) {
					// The checks run in order. An empty name is refused. An unchanged name is
					// accepted without any write. A new name must not already be used by another
					// folder.
					if(sNewFolderName.isEmpty()) oT.Alert.OkOnlyNoTitle(c, R.string.alert_routeFolder_create_enterName_msg);
					else if (sNewFolderName.equals(sCurrentFolderName)) return true;
					else if(daoRouteFolder.getCountByName(sNewFolderName)<=0) {
						if(sCurrentFolderName == null || sCurrentFolderName.isEmpty()) {
							// Make this a new folder
							RouteFolder folder = new RouteFolder(sNewFolderName);
							// A new folder is inserted through Data.Sync with no completion
							// callback.
							Data.Sync.insert(c, "route_folder", folder, null);
						} else {
							// Rename this folder
							final dbRouteFolder dbRouteFolder = daoRouteFolder.getById(folder_uid);
							dbRouteFolder.data.name = sNewFolderName;
							Data.Sync.update(c, "route_folder", dbRouteFolder);
						}
							onFinishedListener.onActionCompleted();
							return true;
					}
					else
						oT.Alert.OkOnlyNoTitle(c, R.string.alert_routeFolder_create_folderExists_msg);
					return false;
				}
				@Override
				public void onCancel(Context c) {
				}
			}
		);

	}
	/**
	 * Runs the head-up notice, the drawer refresh and the map redraw in that order. Any exception
	 * is caught and printed, which skips the remaining steps.
	 */
	public static void updateUIWithActiveRoute(final MainActivity mainActivity, final boolean bOnMap, eHeadUpUpdateModes eHeadUpMode, eDrawerUpdateModes eDrawerMode) {
		try {
			if(eHeadUpMode != eHeadUpUpdateModes.notAtAll) {
				mainActivity.routeLocationInterface.OnRouteHasChanged(eHeadUpMode == eHeadUpUpdateModes.autoEnable);
			}
			switch (eDrawerMode) {
				case notAtAll:
					break;
				case complete:
					updateRouteListDrawer(mainActivity);
					break;
				case totalsOnly:
					updateRouteTotalsDrawer(mainActivity);
					break;
				case toolbarOnly:
					updateRouteDrawerMenuItems(mainActivity);
					break;
			}
			if (bOnMap) {
				updateRouteOnMap(mainActivity, eHeadUpMode == eHeadUpUpdateModes.autoEnable);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Redraws the map without zooming, uses head-up updateOnly, and refreshes the whole drawer.
	 */
	public static void updateUIWithActiveRoute(final MainActivity mainActivity) {
		updateUIWithActiveRoute(mainActivity, true, eHeadUpUpdateModes.updateOnly, eDrawerUpdateModes.complete);

	}
	/**
	 * Counts exact, case-sensitive matches among route names in the folder; 0 means the name is
	 * free.
	 */
	@SuppressWarnings("SameParameterValue")
	private static int validateRouteName(Context c, String sFolder, String routeToValidate) {
		int matchCount = 0;
		for(String name : getListOfRouteNames(c, sFolder))
			if(name.equals(routeToValidate)) matchCount++;
		return matchCount;
	}
	/**
	 * Reverses the marker descriptions built in updateRouteOnMap and returns the matching AIP
	 * object or user waypoint. It falls back to the marker's Coordinates for a null or special
	 * description, an unknown type, or a failed lookup. Example: "airport 12" looks up id "12"
	 * near the marker's position.
	 */
	public static Object getWaypointDataByMarker(Context context, Marker marker) {
		Coordinates coordinates = new Coordinates(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
		String description = marker.getDescription();
		if (description == null || description.equals("directToOrigin") || description.equals("currentLocation") || description.equals("tempMarkers")) {
			return coordinates;
		}
		String[] descriptionArgs = description.split(" ");
		String type = descriptionArgs[0];
		String id = descriptionArgs[1];
		Object info = null;
		switch (type) {
			case "airport":
				info = Data.aip.getAirportByIdBestFit(context, id, coordinates);
				break;
			case "navaid":
				info = Data.aip.getNavaidByIdBestFit(context, id, coordinates);
				break;
			case "reportingPoint":
				info = Data.aip.getReportingPointByIdBestFit(context, id, coordinates);
				break;
			// substring(11) drops the 11 characters of "activeRoute", so "activeRoute3" gives 3.
			case "userWaypoint":
				// The id part is "activeRoute" followed by the leg index
				Leg leg = ActiveRoute.get(context).getLeg(oT.cInt(id.substring(11)));
				info = leg.getUserWaypoint();
				break;
		}
		if (info != null) {
			return info;
		}
		return coordinates;
	}
}
