/*
 * Builds the waypoint-dialog page for five kinds of location: a plain map point, a user waypoint,
 * a reporting point, a climb or descent point on the active route, and the current location.
 * newInstance stores the kind as JSON under "type", plus whatever each kind needs to be rebuilt.
 * getWaypointBase turns that bundle back into an object. fillView fills in the title, remarks,
 * internal ID, coordinates and elevation, and adjusts the ButtonBar for each kind. For plain
 * points and user waypoints it also prepares an edit action that opens the user-waypoint editor
 * and then updates the route, the activity result and the current tab.
 */
package com.caldevan.aviamap.waypoint_dialog;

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
import com.caldevan.aviamap.route.ClimbWaypoint;
import com.caldevan.aviamap.route.ClimbWaypointInfo;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Icons;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.waypoints.UserWaypoint;
import com.caldevan.aviamap.waypoints.UserWaypointDialog;
import com.caldevan.aviamap.waypoints.UserWaypointTools;

public class MiscFragment extends WaypointFragmentBase {
    /**
     * unknown marks a fragment whose arguments could not be built; fillView then returns an empty
     * layout.
     */
    public enum eTypes {unknown, waypoint, userWaypoint, reportingPoint, climbDescent, currentLocation }

    /**
     * fillView assigns this only for the waypoint and userWaypoint kinds, and it stays null for
     * the others.
     */
    private oTD.OnActionCompletedListener onEditClickListener = null;

    // newInstance constructor for creating fragment with arguments
    public static MiscFragment newInstance(MiscFragment.eTypes WaypointType, Object mWaypoint, double touchRadius, int listPosition) {
        // Stays null for an invalid climb point, which selects the unknown fallback below.
        Bundle args = null;
        switch (WaypointType) {
            case waypoint 		:
                Coordinates mWaypointCoords = (Coordinates) mWaypoint;
                args = getNewInstanceArgs(listPosition, mWaypointCoords, touchRadius, true);
                break;
            case userWaypoint	:
                UserWaypoint mUserWaypoint = (UserWaypoint) mWaypoint;
                args = getNewInstanceArgs(listPosition, mUserWaypoint, touchRadius, true);
                // The whole user waypoint is stored as JSON, so getWaypointBase can restore it
                // without a lookup.
                args.putString("data", oT.Json.toJson(mUserWaypoint));
                break;
            case reportingPoint	:
                ReportingPoint mReportingPoint = (ReportingPoint) mWaypoint;
                args = getNewInstanceArgs(listPosition, mReportingPoint.coords, touchRadius, true);
                // Only the id is stored; getWaypointBase looks the reporting point up again by id
                // and coordinates.
                args.putString("id", mReportingPoint.id);
                break;
            case climbDescent	:
                ClimbWaypointInfo info = (ClimbWaypointInfo) mWaypoint;
                // Built against the active route only to check validity and get coordinates; the
                // bundle keeps the info, not this object.
                ClimbWaypoint mClimbWaypoint = new ClimbWaypoint(Data.activeRoute, info);
                if (mClimbWaypoint.isValid()) {
                    // Position -2 is below zero, so fillView adds no route-leg number to the
                    // title.
                    args = getNewInstanceArgs(-2, mClimbWaypoint.getCoords(), touchRadius, true);
                    args.putString("data", oT.Json.toJson(info));
                }
                break;
            case currentLocation:
                Coordinates coords = (Coordinates) mWaypoint;
                args = getNewInstanceArgs(-2, coords, touchRadius, false);
                break;
        }
        if (args==null) {	// fall back to an empty fragment of unknown type
            WaypointType=eTypes.unknown;
            args=new Bundle();
        }
        // Written on every path, including the unknown fallback, so the arguments always carry a
        // type.
        args.putString("type", oT.Json.toJson(WaypointType));
        MiscFragment fragment = new MiscFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View fillView(Activity context, SharedPreferences sharedPrefs, Coordinates coords, double touchRadius, int listPosition, boolean bInRoute, LayoutInflater inflater, ViewGroup container) {
        FragmentWaypointMiscBinding ui = FragmentWaypointMiscBinding.inflate(inflater, container, false);

        String name = null;
        String remarks = null;
        String internalId = null;

        // The kind comes from the arguments, not from the waypoint object.
        eTypes type = getTypeFromBundle();

        if (type == eTypes.unknown) return ui.getRoot();
        // Resolved once and shared by the switch below and by the edit lambda.
        final Object waypointBase = getWaypoint(context, coords);

        switch (type) {
            case waypoint:
                name = getString(R.string.waypoint);
                // An empty ID keeps the internal-ID row hidden for plain points.
                internalId = "";
                break;
            case climbDescent:
                ClimbWaypoint mClimbWaypoint = (ClimbWaypoint) waypointBase;
                if (!mClimbWaypoint.isValid()) return ui.getRoot();
                name = Tools.getClimbDescentWPName(context, Data.activeRoute, mClimbWaypoint, false);
                // Sets the bar's lasting close-only flag, so a later setMode call on the bar keeps
                // only the cancel button.
                ui.buttonBar.showCloseButtonOnly();
                break;
            case currentLocation:
                name = getString(R.string.currentLocation);
                // In NotInRoute mode this turns the bar's second image button into an overflow
                // menu with a hide-aircraft item.
                ui.buttonBar.setShowHideAircraftButton(true);
                break;
            case reportingPoint:
                ReportingPoint rp = (ReportingPoint) waypointBase;
                // If the lookup fails, the page is just the empty inflated layout.
                if (rp == null) return ui.getRoot();
                name = rp.ident;
                internalId = rp.id;
                break;
            case userWaypoint:
                UserWaypoint uwp = (UserWaypoint) waypointBase;
                if (uwp == null) return ui.getRoot();
                name = uwp.getName();
                remarks = uwp.getRemarks();
                internalId = String.valueOf(uwp.uid);
                // The delete button is offered only outside the route, but the delete listener is
                // registered in both cases.
                if (!bInRoute) ui.buttonBar.setShowDeleteUserWaypointButton(true);
                // Deletes the waypoint from storage, sets updateUserWaypoints in the activity
                // result and closes the dialog. Nothing happens if the fragment is no longer
                // attached.
                ui.buttonBar.setDeleteUserWaypointListener(() -> {
                    WaypointDialogActivity a = (WaypointDialogActivity) getActivity();
                    if (a != null) {
                        UserWaypointTools.deleteUserWaypoint(context, uwp);
                        oT.Intent.addResult(a, a.res, "updateUserWaypoints", true);
                        a.finish();
                    }
                });
                break;
        }

        String WaypointDialogTitle = name;
        // Repeated route waypoints get a 1-based number: listSameWaypointIndex 0 gives "Name 1"
        // and 1 gives "Name 2". An index of -1, or a negative list position, adds nothing.
        if (listPosition >= 0 && Data.activeRoute.getLeg(listPosition).listSameWaypointIndex >= 0)
            WaypointDialogTitle += " " + (Data.activeRoute.getLeg(listPosition).listSameWaypointIndex + 1);

        ui.WaypointDialogTitleAndBearingContainer.WaypointDialogName.setText(WaypointDialogTitle);

        // Only user waypoints set remarks, so every other kind hides both remark views.
        if (remarks == null || remarks.isEmpty()) {
            ui.WaypointDialogRemarks.setVisibility(View.GONE);
            ui.WaypointDialogRemarksHead.setVisibility(View.GONE);
        } else {
            ui.WaypointDialogRemarks.setText(remarks);
            // Below 600dp, all four heading views get the same fixed width from resources.
            if (oT.Device.getSmallestWidthInDP(context) < 600) {
                int headWidth = context.getResources().getDimensionPixelSize(R.dimen.waypoint_dialog_head_width);
                oT.Views.setWidth(ui.WaypointDialogCoordinatesHead, headWidth);
                oT.Views.setWidth(ui.WaypointDialogElevationHead, headWidth);
                oT.Views.setWidth(ui.WaypointDialogRemarksHead, headWidth);
                oT.Views.setWidth(ui.WaypointDialogInternalIDHead, headWidth);
            }
        }

        // Show or hide the internal ID field based on preference
        if (internalId == null || internalId.isEmpty() || !sharedPrefs.getBoolean("pref_dev_showInternalIDs", false)) {
            // Hidden for climb points and current location (null ID), for plain points (empty ID),
            // or when the developer preference is off.
            ui.WaypointDialogInternalID.setVisibility(View.GONE);
            ui.WaypointDialogInternalIDHead.setVisibility(View.GONE);
        } else {
            ui.WaypointDialogInternalID.setText(internalId);
            ui.WaypointDialogInternalID.setVisibility(View.VISIBLE);
            ui.WaypointDialogInternalIDHead.setVisibility(View.VISIBLE);
        }

        ui.WaypointDialogCoordinates.setText(oT.Geo.formatCoords(context, coords));

        Tools.fillElevation(context, ui.WaypointDialogElevation, ui.WaypointDialogElevationHead,
                coords, touchRadius,null);

        if (type == eTypes.waypoint || type == eTypes.userWaypoint) {
            // Built now but run only from onEditButtonClicked; it captures coords, listPosition
            // and bInRoute from this call.
            onEditClickListener = () -> {
                // A plain point becomes a new user waypoint with an empty name and the WP icon,
                // and the flag passed next is true only in that case.
                UserWaypoint uwp = type == eTypes.userWaypoint ? (UserWaypoint) waypointBase : new UserWaypoint(coords, "", UserWaypoint.eIconType.WP);

                UserWaypointDialog.showDialog(context, uwp, bInRoute, type != eTypes.userWaypoint, new UserWaypointDialog.UserWaypointDialogListener() {
                    @Override
                    public void onWaypointChanged(UserWaypoint newUWP) {
                        // In a route, the edited waypoint replaces the leg at listPosition.
                        // Outside a route, the delete button is shown only if the new uid is above
                        // zero.
                        if (bInRoute) {
                            Data.activeRoute.replaceLeg(context, newUWP, listPosition);
                        } else {
                            ui.buttonBar.setShowDeleteUserWaypointButton(newUWP.uid > 0);
                        }
                        if (getActivity() instanceof WaypointDialogActivity) {
                            WaypointDialogActivity a = (WaypointDialogActivity) getActivity();
                            oT.Intent.addResult(a, a.res, "updateUserWaypoints", true);
                            // The current tab becomes a userWaypoint page built from the new
                            // waypoint, so an edited plain point turns into a user-waypoint tab.
                            a.myPagerAdapter.replaceTab(a.mPager.getCurrentItem(),
                                    MiscFragment.newInstance(eTypes.userWaypoint, newUWP, touchRadius, listPosition),
                                    newUWP.getName(),
                                    Icons.getUserWaypointIcon(context, newUWP, Icons.Themed.TabStrip)
                            );
                        }
                    }

                    @Override
                    public void onWaypointRemovedFromDatabase(UserWaypoint newUWP) {
                        // The waypoint is gone from storage, so the delete button is withdrawn.
                        ui.buttonBar.setShowDeleteUserWaypointButton(false);
                        if (bInRoute) {
                            Data.activeRoute.replaceLeg(context, newUWP, listPosition);
                        }
                        if (getActivity() instanceof WaypointDialogActivity) {
                            WaypointDialogActivity a = (WaypointDialogActivity) getActivity();
                            oT.Intent.addResult(a, a.res, "updateUserWaypoints", true);
                            // In a route the leg still exists, so the tab is rebuilt rather than
                            // closed.
                            if (bInRoute) {
                                a.myPagerAdapter.replaceTab(a.mPager.getCurrentItem(),
                                        MiscFragment.newInstance(eTypes.userWaypoint, newUWP, touchRadius, listPosition),
                                        newUWP.getName(),
                                        Icons.getUserWaypointIcon(context, newUWP, Icons.Themed.TabStrip)
                                );
                                return;
                            }
                            // Outside a route the page is dropped, and if it is the only tab the
                            // whole dialog closes.
                            if (a.myPagerAdapter.getCount() > 1) {
                                a.myPagerAdapter.removeTab(a.mPager.getCurrentItem());
                            } else {
                                a.finish();
                            }
                        }
                    }
                });
            };
        }

        return ui.getRoot();
    }

    @Override
    public boolean showOverflightPlanningViews() {
        return true;
    }

    @Override
    protected boolean showEditButton()
    {
        MiscFragment.eTypes type = getTypeFromBundle();
        // Matches the two kinds for which fillView creates onEditClickListener.
        return (type == MiscFragment.eTypes.waypoint || type == MiscFragment.eTypes.userWaypoint);

    }

    @Override
    protected void onEditButtonClicked() {
        // Null for kinds without an edit action, or before fillView has run.
        if(onEditClickListener != null)
            onEditClickListener.onActionCompleted();
    }

    @Override
    public Object getWaypointBase(Context context, Coordinates coords) {
        // bundle comes from the base class; without it there is nothing to rebuild.
        if(bundle==null) return null;

        switch (getTypeFromBundle()) {
            case userWaypoint: return oT.Json.fromJson(bundle.getString("data"), UserWaypoint.class);
            // Looked up again through Data.aip from the stored id and coordinates; fillView treats
            // a null result as missing.
            case reportingPoint: return Data.aip.getReportingPointByID(context, bundle.getString("id"), coords);
            case climbDescent:
                ClimbWaypointInfo info = oT.Json.fromJson(bundle.getString("data"), ClimbWaypointInfo.class);
                // Recomputed against the current active route, which is why fillView checks
                // isValid again.
                return new ClimbWaypoint(Data.activeRoute, info);
        }

        // Plain points, current location and unknown all fall through to coordinates read from the
        // lat and lng entries.
        return new Coordinates(bundle.getDouble("lat"), bundle.getDouble("lng"));
    }

    private eTypes getTypeFromBundle() {
        // If decoding gives null, valOrDef turns it into unknown.
        return oT.valOrDef(oT.Json.fromJson(bundle.getString("type"), eTypes.class), eTypes.unknown);
    }

}
