/*
 * A waypoint dialog page that shows name, remarks, internal ID, coordinates and elevation for a
 * plain coordinate waypoint, a user waypoint, a reporting point, a climb/descent point or the
 * current location. newInstance stores the type as JSON, along with data for that type, in the
 * fragment arguments. getWaypointBase rebuilds the waypoint object from those keys, and fillView
 * builds the view and configures the embedded ButtonBar for each type. For plain and user
 * waypoints fillView also stores an edit handler, exposed through showEditButton and
 * onEditButtonClicked. That handler's callbacks update the active route, report
 * "updateUserWaypoints" to WaypointDialogActivity and replace or remove the current pager tab.
 */
package com.caldevan.aviamap.waypoints.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.FragmentWaypointMiscBinding;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.ClimbWaypoint;
import com.caldevan.aviamap.route.ClimbWaypointInfo;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.graphics.Icons;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;
import com.caldevan.aviamap.waypoints.user.UserWaypointDialog;
import com.caldevan.aviamap.waypoints.user.UserWaypointTools;

public class MiscFragment extends WaypointFragmentBase {

	/**
	 * Stored in the arguments as JSON under "type"; unknown also marks arguments that could not be
	 * built.
	 */
	public enum eTypes {
		unknown,
		waypoint,
		userWaypoint,
		reportingPoint,
		climbDescent,
		currentLocation
	}

	/**
	 * Set by fillView only for waypoint and userWaypoint; stays null for the other types.
	 */
	private oTD.OnActionCompletedListener onEditClickListener = null;

	/**
	 * Create a new instance of MiscFragment, providing misc information
	 * as arguments.
	 */
	static public MiscFragment newInstance(Context context, eTypes WaypointType, Object waypointData, double touchRadius, int listIndex)
	{
		// Stays null for unknown and for an invalid climb/descent point, which then fall back to
		// an empty bundle typed unknown.
		Bundle args = null;
		switch(WaypointType)
		{
			case waypoint:
				Coordinates coordinates = (Coordinates) waypointData;
				args =getNewInstanceArgs(listIndex, coordinates,  touchRadius,true);
				break;
			case userWaypoint:
				UserWaypoint uwp = (UserWaypoint)waypointData;
				args = getNewInstanceArgs(listIndex, uwp, touchRadius,true);
				// The whole user waypoint is kept as JSON, so getWaypointBase restores it without
				// a lookup.
				args.putString("data", oT.Json.toJson(waypointData));
				break;
			case reportingPoint :
				ReportingPoint rp = (ReportingPoint)waypointData;
				args = getNewInstanceArgs(listIndex, rp.coords, touchRadius,true);
				// Only the id is stored; getWaypointBase looks the point up again.
				args.putString("id", rp.id);
				break;
			case climbDescent:
				ClimbWaypointInfo waypointInfo = (ClimbWaypointInfo)waypointData;
				// Validity is checked against the route as it is now, but only the
				// ClimbWaypointInfo is stored, so getWaypointBase recomputes the point later.
				ClimbWaypoint WPC = new ClimbWaypoint(ActiveRoute.get(context), waypointInfo);
				if (WPC.isValid())
				{
					args = getNewInstanceArgs(- 2, WPC, touchRadius,true);//Temp waypoint, therefore list index is -2
					args.putString("data", oT.Json.toJson(waypointData));
				}
				break;
			case currentLocation:
				args = getNewInstanceArgs(- 2, (Coordinates)waypointData, touchRadius,false);//Temp waypoint, therefore list index is -2
				break;
		}
		if (args==null)
		{
			args = new Bundle();
			WaypointType = eTypes.unknown;
		}
		// The type key is written on every path, including the empty fallback bundle.
		args.putString("type", oT.Json.toJson(WaypointType));

		MiscFragment f = new MiscFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View fillView(Activity context, SharedPreferences sharedPrefs, Coordinates location, double touchRadius, int listIndex, boolean bInRoute, LayoutInflater inflater, ViewGroup container)
	{
		var ui = FragmentWaypointMiscBinding.inflate(inflater, container, false);

		// An unknown type yields the inflated layout with nothing filled in.
		eTypes WaypointType = getTypeFromBundle();
		if (WaypointType == eTypes.unknown)
		{
			return ui.getRoot();
		}
		// Each case below casts this object to the class that getWaypointBase builds for that
		// type.
		Object data = getWaypoint(context, location);
		Route aRoute = ActiveRoute.get(context);

		//NOTE: switches return item name in "name" to show in the title
		String name = null, remarks=null, internalID=null;
		switch(WaypointType)
		{
			case waypoint:
				name = getString(R.string.waypoint);
				internalID = "";
				break;
			case userWaypoint:

				UserWaypoint userWaypoint = (UserWaypoint)data;
				// A missing user waypoint or reporting point, or an invalid climb point, also
				// returns the bare layout.
				if (userWaypoint ==null) return ui.getRoot();

				name = userWaypoint.getName();
				remarks = userWaypoint.getRemarks();
				internalID = String.valueOf(userWaypoint.uid);

				if (!bInRoute)//when the waypoint is just tapped on the map
					ui.buttonBar.setShowDeleteUserWaypointButton(true);
				// Deletes the waypoint, reports the change to the calling activity and closes the
				// whole dialog; does nothing once the fragment has no activity.
				ui.buttonBar.setDeleteUserWaypointListener(() -> {
					WaypointDialogActivity waypointActivity = (WaypointDialogActivity)getActivity();
					if (waypointActivity != null)
					{
						UserWaypointTools.deleteUserWaypoint(context, userWaypoint);
						oT.Intent.addResult(waypointActivity, waypointActivity.res, "updateUserWaypoints", true);
						waypointActivity.finish();
					}
				});
				break;
			case reportingPoint:

				ReportingPoint rpoint = (ReportingPoint)data;
				if (rpoint ==null) return ui.getRoot();

				name = rpoint.ident;
				internalID=rpoint.id;
				break;
			case currentLocation:
				name = getString(R.string.currentLocation);
				ui.buttonBar.setShowHideAircraftButton(true);
				break;
			case climbDescent:
				ClimbWaypoint ClimbWP = (ClimbWaypoint)data;
				if (!ClimbWP.isValid()) return ui.getRoot();

				name = Tools.getClimbDescentWPName(context, aRoute, ClimbWP, false);
				// Climb/descent points get only a cancel button, and the sticky flag keeps it that
				// way.
				ui.buttonBar.showCloseButtonOnly();
				break;
		}

		// Only route legs (listIndex ≥ 0) get a suffix: listSameWaypointIndex 0 becomes " 1" and 1
		// becomes " 2", while a negative value adds none.
		if (listIndex >= 0 && aRoute.getLeg(listIndex).listSameWaypointIndex >= 0)//+1 to display to the user
			name+=" "+(aRoute.getLeg(listIndex).listSameWaypointIndex + 1);

		ui.WaypointDialogTitleAndBearingContainer.WaypointDialogName.setText(name);
		// Only user waypoints set remarks, so for every other type both remark views are hidden.
		if (remarks==null || remarks.isEmpty())
		{
			ui.WaypointDialogRemarks.setVisibility(View.GONE);
			ui.WaypointDialogRemarksHead.setVisibility(View.GONE);
		}
		else
		{
			ui.WaypointDialogRemarks.setText(remarks);
			// On screens narrower than 600 dp, all four heading labels get the same fixed width.
			if (oT.Device.getSmallestWidthInDP(context)<600)
			{
				int width = context.getResources().getDimensionPixelSize(R.dimen.waypoint_dialog_head_width);
				oT.Views.setWidth(ui.WaypointDialogCoordinatesHead, width);
				oT.Views.setWidth(ui.WaypointDialogElevationHead, width);
				oT.Views.setWidth(ui.WaypointDialogRemarksHead, width);
				oT.Views.setWidth(ui.WaypointDialogInternalIDHead, width);
			}
		}

		// The ID row appears only with a non-empty ID and the pref_dev_showInternalIDs preference
		// on; plain waypoints set an empty ID and never show it.
		if (internalID==null || internalID.isEmpty() || !sharedPrefs.getBoolean("pref_dev_showInternalIDs", false))
		{
			ui.WaypointDialogInternalID.setVisibility(View.GONE);
			ui.WaypointDialogInternalIDHead.setVisibility(View.GONE);
		}
		else {
			ui.WaypointDialogInternalID.setText(internalID);
			ui.WaypointDialogInternalID.setVisibility(View.VISIBLE);
			ui.WaypointDialogInternalIDHead.setVisibility(View.VISIBLE);
		}

		String formattedCoords = oT.Geo.formatCoords(context, location);

		ui.WaypointDialogCoordinates.setText(formattedCoords);

		Tools.fillElevation(context, ui.WaypointDialogElevation, ui.WaypointDialogElevationHead, location, touchRadius, null);

		// Must match showEditButton, which shows the edit button for exactly these two types.
		if (WaypointType == eTypes.waypoint || WaypointType == eTypes.userWaypoint)
		{
			onEditClickListener = () -> {
				// A plain waypoint is edited as a new, unnamed user waypoint at the same location.
				UserWaypoint uwp = WaypointType == eTypes.userWaypoint ?
						(UserWaypoint) data :
						new UserWaypoint(location, "", UserWaypoint.eIconType.WP);

				UserWaypointDialog.UserWaypointDialogListener listener = new UserWaypointDialog.UserWaypointDialogListener() {
					@Override
					public void onWaypointChanged(UserWaypoint newUWP) {
						if (bInRoute) { //Update the waypoint in current active route if we're editing the waypoint we just looked at
							ActiveRoute.get(context).replaceLeg(context, newUWP, listIndex);
						} else {//when editing a waypoint outside the route, allow the waypoint to be deleted
							ui.buttonBar.setShowDeleteUserWaypointButton(newUWP.uid > 0);
						}
						if (getActivity() instanceof WaypointDialogActivity)
						{
							WaypointDialogActivity waypointActivity = (WaypointDialogActivity) getActivity();
							oT.Intent.addResult(waypointActivity, waypointActivity.res, "updateUserWaypoints", true);
							//Replace this fragment in the pager with a new one
							int currentPagerIndex = waypointActivity.mPager.getCurrentItem();
							WaypointFragmentBase newFrag = MiscFragment.newInstance(context, eTypes.userWaypoint, newUWP, touchRadius, listIndex);
							waypointActivity.myPagerAdapter.replaceTab(currentPagerIndex, newFrag, newUWP.getName(), Icons.getUserWaypointIcon(context, newUWP, Icons.Themed.TabStrip));
						}
					}

					@Override
					public void onWaypointRemovedFromDatabase(UserWaypoint newUWP) {
						// Once the waypoint is removed from the database, the delete button is
						// hidden whether or not it is in the route.
						ui.buttonBar.setShowDeleteUserWaypointButton(false);
						if (bInRoute) { //Update the waypoint in current active route if we're editing the waypoint we just looked at
							ActiveRoute.get(context).replaceLeg(context, newUWP, listIndex);
						}
						if (getActivity() instanceof WaypointDialogActivity)
						{
							WaypointDialogActivity waypointActivity = (WaypointDialogActivity) getActivity();
							oT.Intent.addResult(waypointActivity, waypointActivity.res, "updateUserWaypoints", true);
							if (bInRoute) {
								//Replace this fragment in the pager with a new one
								int currentPagerIndex = waypointActivity.mPager.getCurrentItem();
								WaypointFragmentBase newFrag = MiscFragment.newInstance(context, eTypes.userWaypoint, newUWP, touchRadius, listIndex);
								waypointActivity.myPagerAdapter.replaceTab(currentPagerIndex, newFrag, newUWP.getName(), Icons.getUserWaypointIcon(context, newUWP, Icons.Themed.TabStrip));
							} else
							{
								if (waypointActivity.myPagerAdapter.getCount()>1) //There are other tabs, don't exit the dialog
									waypointActivity.myPagerAdapter.removeTab(waypointActivity.mPager.getCurrentItem());
								else
									waypointActivity.finish();
							}
						}
					}
				};
				// The fourth argument is true when a plain waypoint is being turned into a new
				// user waypoint.
				UserWaypointDialog.showDialog(context, uwp, bInRoute, WaypointType != eTypes.userWaypoint, listener);
			};
		}
		return ui.getRoot();
	}

	@Override
	protected boolean showEditButton()
	{
		eTypes WaypointType = getTypeFromBundle();
		return WaypointType == eTypes.waypoint || WaypointType == eTypes.userWaypoint;
	}
	@Override
	protected void onEditButtonClicked() {

		// Null when fillView has not run or the type has no edit handler, in which case the click
		// does nothing.
		if (onEditClickListener!=null)
			onEditClickListener.onActionCompleted();
	}

	@Override
	public Object getWaypointBase(Context context, Coordinates intialCoords)
	{
		// Without arguments there is no waypoint to rebuild.
		if (bundle==null) return null;

		Object waypoint;
		switch(getTypeFromBundle())
		{
			case reportingPoint:
				// Looks the reporting point up again by its stored id and passes intialCoords
				// along.
				waypoint= Data.aip.getReportingPointByID(context, bundle.getString("id"), intialCoords);
				break;
			case userWaypoint:
				waypoint= oT.Json.fromJson(bundle.getString("data"), UserWaypoint.class);
				break;
			case climbDescent:
				ClimbWaypointInfo waypointInfo = oT.Json.fromJson(bundle.getString("data"), ClimbWaypointInfo.class);
				// Recomputed against the current active route, so the result can differ from the
				// one checked in newInstance if the route has changed since.
				waypoint = new ClimbWaypoint(ActiveRoute.get(context), waypointInfo);
				break;
			default:
				// waypoint, currentLocation and unknown all read lat and lng; Bundle.getDouble
				// gives 0.0 for an absent key.
				waypoint= new Coordinates(bundle.getDouble("lat"),bundle.getDouble("lng"));
				break;
		}
		return waypoint;
	}

	private eTypes getTypeFromBundle()
	{
		// Parses the JSON written by newInstance; oT.valOrDef is given unknown as the default.
		String type = bundle.getString("type");
		return oT.valOrDef(oT.Json.fromJson(type, eTypes.class), eTypes.unknown);
	}
	@Override
	public boolean showOverflightPlanningViews(){return true;}
}
