/*
 * Writes and reads route bundles: export puts a version header line in front of the serialised
 * route and its aircraft model, and import branches on that header. A bundled import checks the
 * version, rebuilds the bundle, refreshes user waypoints against the local database and then links
 * an aircraft model. That model is an existing one with the same name, the default one, or the
 * bundled one after inserting it. Text without the header is loaded as a plain route with the
 * default aircraft. The listener may be called later, from a dialog button or an insert callback,
 * rather than before importRoute returns.
 */
package com.caldevan.aviamap.route.converters;

import android.content.Context;
import android.content.DialogInterface;

import co.melvetro.api.sync.OnInsertListener;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.db.UserWaypointDao;
import com.caldevan.aviamap.db.dbAircraftModel;
import com.caldevan.aviamap.db.dbUserWaypoint;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;

import java.io.InputStream;

public class AviaMapsConverter implements IRouteConverter {
	/**
	 * Import reads the version from character 24 on, so the version number must stay directly
	 * after "Avia Maps Route Bundle v".
	 */
	public static final String BUNDLE_VERSION_HEADER = "Avia Maps Route Bundle v2";

	private static class AviaMapsRouteBundle {
		public Route route;
		public AircraftModel aircraftModel;
	}

	@Override
	public String getFileEnding() { return ".afp"; }

	@Override
	public String export(Context context, Route route) {
		AviaMapsRouteBundle bundle = new AviaMapsRouteBundle();
		bundle.route = route;
		bundle.aircraftModel = route.getAircraftModel(context);
		return BUNDLE_VERSION_HEADER + '\n' +
				oT.Json.toJson(bundle);
	}

	@Override
	public void importRoute(Context context, InputStream isRoute, OnImportFinishedListener listener) {
		importRoute(context, oT.IO.convertStreamToString(isRoute), listener);
	}

	public void importRoute(final Context context, String sRoute, final OnImportFinishedListener listener) {
		//Route bundle with aircraft model
		if (sRoute.startsWith( "Avia Maps Route Bundle")) {
			// Character 24 is just past "Avia Maps Route Bundle v", so for "Avia Maps Route Bundle
			// v2\n{...}" the text up to the first newline gives 2.
			int version = oT.cInt(sRoute.substring(24, sRoute.indexOf("\n")).trim());
			String jsonRoute = sRoute.substring(sRoute.indexOf("\n") + 1).trim();

			// Only versions 1 and 2 are parsed; any other number ends the import with null.
			if (version != 1 && version != 2)
			{
				listener.onImportFinished(null);
				return;
			}

			final AviaMapsRouteBundle bundle = oT.Json.fromJson(jsonRoute, AviaMapsRouteBundle.class);
			if (bundle == null) {
				listener.onImportFinished(null);
				return;
			}

			// The uid carried in the bundle is replaced with -1, so the imported route does not
			// keep the exporting side's id.
			bundle.route.uid = -1;
			bundle.route.setMustCallHandleLoadedRoute();

			updateUserWaypointsWithDatabase(context, bundle.route);

			// A local aircraft model with the same name is reused without asking, even if its data
			// differ from the bundled model.
			dbAircraftModel aircraftExisted = DataTools.getDB(context).aircraftModelDao().getFirstByName(bundle.aircraftModel.getName());
			if (aircraftExisted != null) {
				bundle.route.setAircraftModelId(context, aircraftExisted.uid);
				listener.onImportFinished(bundle.route);
			} else {
				//Ask whether to use the default aircraft or to import the bundled one
				oT.Alert.TwoButtonsNoTitleNotCancelable(context,
						context.getString(R.string.alert_import_route_missing_acmodel)
								.replace("{acmodel}", bundle.aircraftModel.getName()),
						context.getString(R.string.alert_import_route_missing_acmodel_usedefault),
						context.getString(R.string.alert_import_route_missing_acmodel_import),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								bundle.route.setAircraftModelId(context, AircraftTools.getDefaultAircraftId(context));
								listener.onImportFinished(bundle.route);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Inserting the bundled model is asynchronous; the route gets the
								// new uid and is reported only inside onInserted.
								Data.Sync.insert(context, "ac_model", bundle.aircraftModel, new OnInsertListener() {
									@Override
									public void onInserted(final Context context, long uid) {
										bundle.route.setAircraftModelId(context, uid);
										listener.onImportFinished(bundle.route);
									}
								});
							}
						});
			}
		}
		else {
			//Route without bundle header
			Route route = Route.loadFromString(context, sRoute, false);
			route.setAircraftModelId(context, AircraftTools.getDefaultAircraftId(context));
			listener.onImportFinished(route);
		}
	}

	/**
	 * Checks each user-waypoint leg that still carries a database uid above 0 against the stored
	 * row. A missing row, a different name or a distance above 500 from oT.Geo.getDistance sets
	 * the uid to 0, which detaches the leg from the row but keeps the exported data. Otherwise the
	 * leg is re-initialised from the stored row.
	 */
	private void updateUserWaypointsWithDatabase(Context context, final Route route) {
		UserWaypointDao dao = DataTools.getDB(context).userWaypointDao();

		//See if some user waypoint has changed/moved since export
		for (int l = 0; l < route.getLegCount(); l++) {
			Leg leg = route.getLeg(l);
			if (leg.getType() == Data.eWaypointTypes.userWaypoint && leg.getUserWaypoint().uid > 0) {
				dbUserWaypoint row = dao.getById(leg.getUserWaypoint().uid);
				if (row == null || !row.data.getName().equals(leg.getUserWaypoint().getName()) ||
						oT.Geo.getDistance(row.data, leg.getUserWaypoint()) > 500) //Moved too far since export
					leg.getUserWaypoint().uid = 0;
				else
					leg.init(row.data);
			}
		}
	}
}
