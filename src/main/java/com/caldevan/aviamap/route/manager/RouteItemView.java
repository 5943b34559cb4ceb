/*
 * List row for a saved route, built on ListItemView with the Route as its item. The info text
 * gives leg count, total distance and ETE, or a notice when AIP tiles are missing. Only rows built
 * with a route uid and folder uid get the context menu for refactor, delete and export. Refactor
 * and delete check whether the row's route is the active one by comparing uids. Refactor then
 * edits the active instance, and delete resets the active route first. Export writes the route
 * with the chosen converter and shares the file.
 */
package com.caldevan.aviamap.route.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import co.melvetro.ot.oT;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.route.converters.AviaMapsConverter;
import com.caldevan.aviamap.route.converters.CSVExport;
import com.caldevan.aviamap.route.converters.GPXConverter;
import com.caldevan.aviamap.route.converters.GarminFPLConverter;
import com.caldevan.aviamap.route.converters.GarminGFPConverter;
import com.caldevan.aviamap.route.converters.IRouteExporter;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.views.ListItemView;

public class RouteItemView extends ListItemView<Route> {
    public interface OnRouteItemEventListener extends OnListItemEventListener<Route> {
        void onDeletedRoute(RouteItemView v, boolean bDeletedActiveRouteWithin);
        void onRefactoredRoute(RouteItemView v);
    }

    private long routeUid;
    private long folderUid;

    /**
     * Row without a context menu; routeUid and folderUid are both -1.
     */
    public RouteItemView(Context context, Route route) {
        this(context, route, -1, -1, false);
    }

    /**
     * Row with the route item menu and the given uids.
     */
    public RouteItemView(Context context, Route route, long routeUid, long folderUid) {
        this(context, route, routeUid, folderUid, true);
    }

    private RouteItemView(Context context, Route route, long routeUid, long folderUid, boolean bActiveRoute) {
        super(context, route, bActiveRoute? R.menu.menu_route_item : null);
        this.routeUid = routeUid;
        this.folderUid = folderUid;
    }

    public RouteItemView(Context context) {
        super(context);
    }
    public RouteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public RouteItemView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    public long getRouteUid() {
        return routeUid;
    }

    public long getFolderUid() {
        return folderUid;
    }

    @Override
    protected int getIconId() {
        return R.drawable.ic_route_black_24dp;
    }

    @Override
    protected boolean getAllowFadedIcon() {return true;}

    @Override
    protected String getName() {
        return item.getName(context);
    }

    @Override
    protected String getInfoText() {
        // Distance and ETE come from the route's cache and are shown only when all AIP tiles are
        // downloaded.
        if (item.areAllAIPTilesDownloaded(context)) {
            UnitPrefs prefs = UnitPrefs.getInstance(context);
            // One leg fewer than the route's leg count, never below 0; for example, 3 gives "2
            // legs" and 2 gives the single-leg text.
            int iCountLegs = Math.max(0, item.getLegCount() - 1);
            return context.getString(iCountLegs == 1 ? R.string.routeItem_routeInfo_single_leg : R.string.routeItem_routeInfo_multiple_legs)
                    .replace("{count_legs}", String.valueOf(iCountLegs))
                    .replace("{distance}", oT.Conversion.format(context, item.getTotalDistanceFromCache(context), "m", prefs.getUnitDistance(), 0))
                    .replace("{ete}", oT.DateTime.getTimeStr(context, item.getTotalETEFromCache(context),prefs.isAlwaysShowSeconds(),true));
        } else {
            return context.getString(R.string.routeItem_aip_missing);
        }
    }

    @Override
    protected void handleContextMenu(int menuItemResId) {
        // Runs before every menu action, including export, which calls it again.
        item.handleJustLoadedRoute(context);
        if (menuItemResId == R.id.action_route_refactor) {
            Route activeRoute = ActiveRoute.get(context);
            // A negative uid never matches; when the uids match, the instance held by ActiveRoute
            // is refactored instead of this row's copy.
            boolean bRouteIsActive = item.uid >= 0 && item.uid == activeRoute.uid;
            Route routeToRefactor = bRouteIsActive ? activeRoute : item;
            RouteItemView finalThis = this;
            final boolean bWasActiveRoute = bRouteIsActive;
            RouteTools.UIRefactorRoute(
                context,
                routeToRefactor,
                RouteTools.eRefactorRouteDialogModes.RefactorRoute,
                () -> {
                    // After refactoring, the row points at the new instance held by ActiveRoute,
                    // so later menu actions use it.
                    if (bWasActiveRoute) item = ActiveRoute.get(context); //Update the item to the NEW instance in ActiveRoute....
                    if (onListItemEventListener != null) ((RouteItemView.OnRouteItemEventListener)onListItemEventListener).onRefactoredRoute(finalThis);
                });
            return;

        }

        if (menuItemResId == R.id.action_route_delete) {
            RouteItemView finalThis = this;
            oT.Alert.TwoButtons(
                context,
                context.getString(R.string.alert_delete_route_title),
                context.getString(R.string.alert_delete_route_msg).replace("{route}", item.getName(context)),
                context.getString(co.melvetro.ot.R.string.delete),
                context.getString(co.melvetro.ot.R.string.cancel),
                (dialog, which) -> {
                    Route activeRoute = ActiveRoute.get(context);
                    boolean bRouteIsActive = item.uid >= 0 && item.uid == activeRoute.uid;
                    // The active route is reset before the route is deleted, and the listener gets
                    // the same flag.
                    if (bRouteIsActive) ActiveRoute.getInstance(context).reset(context);
                    item.delete(context);
                    if (onListItemEventListener != null) ((OnRouteItemEventListener)onListItemEventListener).onDeletedRoute(finalThis, bRouteIsActive);
                }, null);
            return;
        }
        if (menuItemResId == R.id.action_route_export) {
            UIExportRoute();
            return;
        }
    }

    private void UIExportRoute() {
        View dialogView = View.inflate(context, R.layout.dialog_route_export, null);
        new MaterialAlertDialogBuilder(context, co.melvetro.ot.R.style.ThemeAlertDialog)
            .setTitle(R.string.action_route_export)
            .setView(dialogView)
            .setNegativeButton(context.getString(co.melvetro.ot.R.string.cancel), (dialog, button) -> { })
            .setPositiveButton(R.string.exportRouteDialog_ok, (dialog, button) -> {
                Spinner sFormat = dialogView.findViewById(R.id.dialog_routeExport_format);
                TypedArray formats = context.getResources().obtainTypedArray(R.array.Export_Formats_Values);
                // The format code is read from a typed array at the spinner position, with 1 as
                // the default. Codes 2 to 5 pick a specific converter; any other code falls to
                // AviaMapsConverter.
                int iFormat = formats.getInteger(sFormat.getSelectedItemPosition(), 1);
                switch(iFormat) {
                    case 2: exportRoute(new GarminFPLConverter()); break;
                    case 3: exportRoute(new GarminGFPConverter()); break;
                    case 4: exportRoute(new GPXConverter()); break;
                    case 5: exportRoute(new CSVExport()); break;
                    default: exportRoute(new AviaMapsConverter());
                };
                // The TypedArray is recycled after the code is read.
                formats.recycle();
            })
            .create()
            .show();
    }

    private void exportRoute(IRouteExporter converter) {
        item.handleJustLoadedRoute(context);
        // The path is relative, built from the route name and the converter's file ending; the
        // same path is then written and shared.
        String sFilePath = "oT/Export/" + item.getName(context) + converter.getFileEnding();
        oT.IO.writeAllText(context, sFilePath, converter.export(context, item));
        oT.Intent.shareFile(context, sFilePath);
    }
}
