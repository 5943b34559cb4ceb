/*
 * Connects the user_waypoints table to DbAdapter's sync by converting waypoints to and from text,
 * preparing copies for upload and matching incoming cloud items to local rows by name. After an
 * insert it keeps the waypoint's uid equal to its row id. It also offers spatial lookups, where a
 * bounding box built around a centre drives a SQL range query. getWithinRadius then trims the box
 * result by true distance, and getClosestWithinRadius picks the nearest from that. The box queries
 * join sync_ and skip rows whose sync_status is 'delete'.
 */
package com.caldevan.aviamap.db;

import android.content.Context;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.RoomDatabase;

import co.melvetro.api.sync.DbAdapter;
import co.melvetro.api.sync.SyncAPIHandler;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.ArrayList;
import java.util.List;

@Dao
public abstract class UserWaypointDao extends DbAdapter<dbUserWaypoint, UserWaypoint>
{
    public UserWaypointDao(RoomDatabase db){super(db);}

    @Override
    protected String getTableName() {
        return "user_waypoints";
    }
    @Override	protected UserWaypoint String2Data(String sData) 					{ return DbConverters.toUserWaypoint(sData);}
    @Override	protected String Data2String(UserWaypoint data) 					{ return DbConverters.fromUserWaypoint(data);}

    @Override
    protected UserWaypoint prepareDataForPushToAPI(Context context, UserWaypoint data)
    {
        UserWaypoint clone = new UserWaypoint(data);
        // The upload copy gets uid -1, so the local row id is not sent, and the caller's data
        // keeps its own uid.
        clone.uid = -1L;
        return clone;
    }


    @Override
    protected void mergeDataForUpdateFromAPI(Context context, dbUserWaypoint existingDbItem, PreparedDataFromAPI prepData) {}

    @Override
    protected PreparedDataFromAPI prepareDataForUpdateFromAPI(Context context, dbUserWaypoint existingDbItem, SyncAPIHandler.APISyncableItem apiVersion)
    {
        // The cloud text is parsed, and an existing row's uid is copied in so the prepared data
        // points at that same row.
        UserWaypoint data = String2Data(apiVersion.data);
        if(existingDbItem!=null)
            data.uid = existingDbItem.uid;
        return new PreparedDataFromAPI(data, false);
    }

    /**
     * Looks up a local item similar to the given cloud item.
     * Criteria: same name.
     * @param allCloudData
     */
    @Override
    protected dbUserWaypoint getSimilarByData(SyncAPIHandler.APISyncableItem apiVersion, List<SyncAPIHandler.SyncList<SyncAPIHandler.APISyncableItem>> allCloudData)
    {
        // Matching uses only the name: the cloud item pairs with whatever getFirstByName returns
        // for that name, so two waypoints that share a name map to the same local row.
        UserWaypoint data = String2Data(apiVersion.data);
        return getFirstByName(data.getName());
    }
    @Override
    protected dbUserWaypoint getNewDbItem(Context context, UserWaypoint dataFromAPI) {
        return new dbUserWaypoint(context, dataFromAPI);
    }

    @Override
    protected void handleInsertedItem(dbUserWaypoint insertedItem)
    {
        // The row id exists only after the insert, so it is copied into the data and written back.
        // Without this, the stored data text would keep its earlier uid.
        insertedItem.data.uid = insertedItem.uid; //keep the data's uid in line with the new row id
        _update(insertedItem);
    }

    //CUSTOM SEARCHES
    @Query("SELECT * FROM user_waypoints" +
            "    INNER JOIN sync_    ON sync_.id = user_waypoints.id" +
            "    WHERE name LIKE '%' || :name || '%' " +
            "        ORDER BY name ASC" +
            "        LIMIT :first" +
            "    ")
    public abstract List<dbUserWaypoint> getByKeyword(String name, int first);

    /**
     * All bounds are exclusive. A bPopup of false keeps every row in the box, and true keeps only
     * rows whose bShowPopup is non-zero. Results are ordered by lat, then lng.
     */
    @Query("SELECT user_waypoints.*" +
                "    FROM user_waypoints" +
                "    INNER JOIN  sync_     ON sync_.id = user_waypoints.id" +
                "    WHERE       sync_status != 'delete'" +
                "        AND     (:bPopup = 0 OR bShowPopup != 0)" +
                "        AND     lat <  :LatNorth" +
                "        AND     lat >  :LatSouth" +
                "        AND     lng <  :LngEast" +
                "        AND     lng >  :LngWest" +
                "    ORDER BY    lat, lng")
    protected abstract List<dbUserWaypoint> getWithinBoxForPopup(double LatNorth, double LatSouth, double LngEast, double LngWest,  boolean bPopup);

    /**
     * The same box search as above, without the popup filter.
     */
    @Query("SELECT user_waypoints.* FROM user_waypoints INNER JOIN sync_ ON sync_.id = user_waypoints.id WHERE " +
            "     sync_status != 'delete' " +
            " AND lat <  :LatNorth" +
            " AND lat >  :LatSouth" +
            " AND lng <  :LngEast" +
            " AND lng >  :LngWest" +
            " ORDER BY lat, lng")
    public abstract List<dbUserWaypoint> getWithinBox(double LatNorth, double LatSouth, double LngEast, double LngWest);

    public List<dbUserWaypoint> getWithinBoxForPopup(Coordinates center, double iSearchRadiusNM, boolean bPopup)
    {
        // The box is built from twice the search radius, and no distance filter follows, so rows
        // in the box's corners beyond the radius are returned.
        BoundingBox b = new BoundingBox(center, iSearchRadiusNM*2);
        List<dbUserWaypoint> dbItems = getWithinBoxForPopup(b.lat_North, b.lat_South, b.lng_East, b.lng_West, bPopup);
        // A null query result becomes an empty list.
        if(dbItems ==null)
            return new ArrayList<>();
        return dbItems;
    }

    public List<dbUserWaypoint> getWithinRadius(Coordinates coords, double fRadiusNM, int iMaxCount)
    {
        BoundingBox b = new BoundingBox(coords, fRadiusNM*2);
        // The box query returns a rectangle of rows. The reverse loop below then drops any row
        // farther than fRadiusNM, walking backwards so each removal shifts only rows already
        // checked.
        List<dbUserWaypoint> dbItems = getWithinBox(b.lat_North, b.lat_South , b.lng_East, b.lng_West);
        if(dbItems ==null)
            dbItems = new ArrayList<>();

        //Drop items outside the radius
        for(int i=dbItems.size()-1; i>=0; i--)
            if(oT.Geo.getDistance(dbItems.get(i).data, coords) > fRadiusNM)
                dbItems.remove(i);

        // A positive iMaxCount trims from the front of the lat-then-lng ordered list, and zero or
        // a negative value means no limit. For example, five rows with iMaxCount 3 keep the last
        // three in latitude order.
        if(iMaxCount>0)
            while (dbItems.size() > iMaxCount)
                dbItems.remove(0);

        return dbItems;
    }

    public dbUserWaypoint getClosestWithinRadius(Coordinates coords, double fRadiusNM)
    {
        // Passing -1 disables the count limit, so every row within the radius is compared.
        List<dbUserWaypoint> dbItems = getWithinRadius(coords, fRadiusNM, -1);
        dbUserWaypoint closest = null;
        // This starting 0 is never compared, because the first item is always taken while closest
        // is null.
        double dist_closest = 0;
        for(dbUserWaypoint item:dbItems) {
            double dist = oT.Geo.getDistance(coords, item.data);

            // The strict comparison keeps the earlier item on a tie, and an empty list returns
            // null.
            if(closest ==null || dist<dist_closest){
                closest = item;
                dist_closest = dist;
            }
        }
        return closest;
    }

}
