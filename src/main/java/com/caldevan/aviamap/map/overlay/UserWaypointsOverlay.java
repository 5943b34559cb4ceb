/*
 * Draws user waypoints on the map canvas and keeps a map tile cache in step with the user
 * waypoints of the active route. draw queries the database for waypoints inside the screen box,
 * widened by twice the icon size that updatePaintsForZoomlevel last computed. Each waypoint that
 * passes the ground-resolution filter gets a label, but only those outside the active route also
 * get an icon. checkClearCacheForActiveRoute compares the route's user waypoints with the list
 * remembered from its previous call, then clears the aggregate memory cache over the area of those
 * added or removed.
 */
package com.caldevan.aviamap.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.db.UserWaypointDao;
import com.caldevan.aviamap.db.dbUserWaypoint;
import com.caldevan.aviamap.map.extensions.AggregateTilesOverlay;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.graphics.Icons;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.ArrayList;
import java.util.List;

public class UserWaypointsOverlay extends AviaOverlay {


    private final Paint mPaintText;
    private float maxIconSize;
    /**
     * Holds the last projected screen position. It is passed to toMapPixels and reassigned from
     * its result, and drawLabel shifts its y in place.
     */
    private PointF point=null;
	/**
	 * Compared against the current route on each checkClearCacheForActiveRoute call to find the
	 * waypoints added or removed since then.
	 */
	private List<Coordinates> activeRouteUWP = new ArrayList<>();  // User Waypoints in active route last time called

    //region  Constructors
    public UserWaypointsOverlay(Context context) {
		super(context);

        this.userWaypointDao = DataTools.getDB(context).userWaypointDao();

		// Passing null only seeds activeRouteUWP from the current route, because cache clearing is
		// skipped when aggregates is null.
		checkClearCacheForActiveRoute(null);


        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(oT.getColor(context, R.color.ICAO_blue));
        mPaintText.setTextSize(45);
        mPaintText.setStrokeWidth(2);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setShadowLayer(1, 0, 2, Color.WHITE);



    }
    //endregion

	@Override
	protected void draw(Canvas c) {

		FilterAIP filter = FilterAIP.getInstance( context );
		// Doubled so that icons centred just outside the screen still reach the box and draw their
		// visible half.
		int maxIconSize = Math.round(this.maxIconSize * 2);
		BoundingBox box = extendBoundingBoxByPixel( ScreenBoundingBox, maxIconSize); // screen box extended so waypoints near the edge are still drawn
		Route route = ActiveRoute.get( context );

        for ( dbUserWaypoint dbObj : userWaypointDao.getWithinBox( box.lat_North, box.lat_South, box.lng_East, box.lng_West ) ) {
            UserWaypoint uwp = dbObj.data;

            // The filter returning false means the waypoint is hidden at the current ground
            // resolution, so it gets neither icon nor label.
            if(!filter.autoHideFilter.filterUserWaypointByGndRes(context, uwp, projection)) continue;

            float scaleFactor = getScaleFactorForIcons(context, projection, uwp.lat());

            point = toMapPixels( uwp.lat(), uwp.lng(), point);

            // waypoints that are part of the active route get no icon here
            if ( route.getLegCount() == 0 || route.getFirstIndexLegInRoute( new Leg( uwp )) < 0 ) {
                Drawable uwpIcon = Icons.getUserWaypointIcon(context, uwp, Icons.Themed.Map);
                Bitmap iconBitmap = oT.Graphics.cDrawable2Bitmap(uwpIcon);
                // Math.max keeps both sides at least 1 px, which createScaledBitmap requires; for
                // example a 40 px icon at scale 0.01 rounds to 0 and becomes 1.
                int w = Math.max(1, Math.round( iconBitmap.getWidth() * scaleFactor));
                int h = Math.max(1, Math.round( iconBitmap.getHeight() * scaleFactor));
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, w, h, true);
                // Density none stops the canvas from rescaling the already scaled bitmap.
                iconBitmap.setDensity(Bitmap.DENSITY_NONE);

                c.drawBitmap(iconBitmap, point.x - iconBitmap.getWidth() / 2.0f, point.y - iconBitmap.getHeight() / 2.0f, null);
            }
            drawLabel( c, uwp, point, scaleFactor );
        }

        // Route user waypoints with uid 0 or below get a label here, without the box or filter
        // checks of the loop above.
        for (int i = 0; i < route.getLegCount(); i ++) {
            Leg leg = route.getLeg( i );
            if ( leg == null ) continue;

            if ( leg.getType() == Data.eWaypointTypes.userWaypoint && leg.getUserWaypoint().uid <= 0) {
                UserWaypoint uwp = leg.getUserWaypoint();

                float scaleFactor = getScaleFactorForIcons(context, projection, uwp.lat());
                point = toMapPixels( uwp.lat(), uwp.lng(), point);

                drawLabel( c, uwp, point, scaleFactor );

            }
        }

	}
	private void drawLabel(Canvas c, UserWaypoint data, PointF point, float mScaleFactor) {
		// Labels are drawn only when the ground resolution at the waypoint's latitude is at or
		// below the Canada threshold.
		if ( projection.groundResolutionDp( context, data.lat() ) <= FilterAIP.getInstance( context ).gndResolutions.Canada) {
			float textSize = oT.Graphics.cDP2PX(context, 25) * mScaleFactor;

			mPaintText.setTextSize( textSize * 0.5f );
			// Stroke is a twentieth of the drawn text size; if textSize is 50 px, text is 25 px
			// and stroke 1.25 px.
			mPaintText.setStrokeWidth( textSize * 0.5f / 20 );

			// adjust label position based on icon config (icon size or hidden-for-pin)
			float iconPixshift = 0;
            if ( (data.getIconType() != UserWaypoint.eIconType.Pin )) {
				iconPixshift = textSize;
            }
			// The label moves below the point by half of textSize for non-pin icons, plus a fifth
			// of textSize for all icons. With textSize 50 that is 35 px for other icons and 10 px
			// for a pin.
			point.y = point.y + iconPixshift / 2f + textSize / 5f;

			drawText( c, mPaintText, point, Tools.getLimitedString( data.getName(), 15 ) );
		}
	}

	@Override
	protected void updatePaintsForZoomlevel(int ZoomLevel) {

		double centerLatitude = (ScreenBoundingBox.lat_North + ScreenBoundingBox.lat_South) / 2;
		maxIconSize = Icons.getMaxMapIconSize(context, centerLatitude, projection);
	}

	/**
	 * Collects waypoints that newly appear in the route and those that left it, and updates the
	 * remembered list. If aggregates is given and the collection is not empty, it clears the cache
	 * over their bounding box.
	 */
	public void checkClearCacheForActiveRoute(AggregateTilesOverlay aggregates) {
		List<Coordinates> addedWptToClearCaches = new ArrayList<>();

		Route activeRoute = ActiveRoute.get( context );
		// An empty route means every remembered waypoint was removed.
		if ( activeRoute.getLegCount() == 0) {
			addedWptToClearCaches.addAll(activeRouteUWP);
			activeRouteUWP.clear();
		}
		else {
			List<Coordinates> remainingUWP = new ArrayList<>();

			for ( Leg leg : activeRoute.getAllLegs() ) {
				if ( leg.getType() == Data.eWaypointTypes.userWaypoint ) {
					remainingUWP.add( leg.getUserWaypoint() );

					if (!activeRouteUWP.contains(leg.getUserWaypoint())) {
						activeRouteUWP.add(leg.getUserWaypoint());
						addedWptToClearCaches.add(leg.getUserWaypoint());
					}
				}
			}

			// New waypoints were already appended above, so differing sizes signal that some
			// remembered entries are no longer in the route. Those entries are queued for
			// clearing, and the remembered list is replaced by the route's current list.
			if (remainingUWP.size() != activeRouteUWP.size()) {
				for ( Coordinates newUWP : activeRouteUWP )
					if (!remainingUWP.contains(newUWP))
						addedWptToClearCaches.add(newUWP);

				activeRouteUWP = remainingUWP;
			}
		}

		if (aggregates != null  && !addedWptToClearCaches.isEmpty()) {
			// Each edge is grown with max or min, so a single waypoint at lat 50, lng 8 yields a
			// box covering just that point.
			BoundingBox b = new BoundingBox(-90, +90, +180, -180);
			for (Coordinates wp: addedWptToClearCaches) {
				b.lat_North = Math.max(b.lat_North, wp.lat());
				b.lat_South = Math.min(b.lat_South, wp.lat());
				b.lng_West = Math.min(b.lng_West, wp.lng());
				b.lng_East = Math.max(b.lng_East, wp.lng());
			}
			aggregates.clearMemoryCacheByBoundingBox(b, true);
		}
	}

	@Override
	public void trimMemory() {
	}

	/**
	 * Read by draw for the bounding-box query.
	 */
	private final UserWaypointDao userWaypointDao;
}
