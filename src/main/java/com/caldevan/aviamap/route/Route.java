/*
 * Holds a flight route as an ordered list of legs, route-wide overrides (speed, cruise altitude,
 * fuel flow, wind) and an aircraft model reference, and keeps each leg's computed flight data
 * current. Most mutators run in a write action on readWriteLock, mark the route changed, clear
 * required altitudes around the edited leg with removeRequiredAltitudes, and then recompute from
 * the earliest affected leg through updateLegAndFollowing, which notifies listeners. Getters run
 * in read actions and fall back to the aircraft model when an override is unset. Routes are stored
 * as JSON, and after loading, handleJustLoadedRoute must complete once, with the AIP tiles under
 * every leg downloaded, before leg data is up to date. Distance and time totals are cached in a
 * GeneralInfoCache that every leg recomputation discards.
 */
package com.caldevan.aviamap.route;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.melvetro.aip.WeatherDefinitions;
import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.geometry.Line3D;
import co.melvetro.ot.geometry.LineString;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.geospatial.GreatCircle;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.json.JsonFilter;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.utilities.ListenerAware;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonView;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftState;
import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.acmodel.SimulationEngine;
import com.caldevan.aviamap.db.dbAircraftModel;
import com.caldevan.aviamap.route.autorouter.NavigationMap;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.waypoints.dialog.WaypointDialogActivity;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Listeners registered through ListenerAware hear about added and removed legs and about every run
 * of updateLegAndFollowing, even one that recomputed nothing because the route has fewer than two
 * legs.
 */
public class Route extends ListenerAware<Route.OnRouteListener> {
    /**
     * Each callback is fired by fireListeners after the write action of the method that made the
     * change has returned.
     */
    public interface OnRouteListener {
        void onAddedLeg(Route route);
        void onRemovedLeg(Route route, int index);
        void onLegsUpdated(Route route);
    }

    /**
     * save() calls this from the database insert callback for a new route, and directly after the
     * update for a stored one.
     */
    public interface OnSaveListener {
        void onSaved(Context context, Route route);
    }

    /**
     * -1 means never stored; getHasBeenSaved treats any value of 0 or more as a row id, and save()
     * inserts or updates based on it.
     */
    public long uid = -1;
    /**
     * An empty string means unnamed, in which case getName builds a name from the first and last
     * legs instead of returning this value.
     */
    @NonNull //Name must never be null
    private String Name = "";

    /**
     * Kept out of JSON by the view; loadFromString sets it according to whether the route came
     * from the database.
     */
    @JsonView(JsonFilter.Ignore.class)
    private volatile boolean bHasBeenChanged = false;
    /**
     * Set after deserialising, or when the aircraft holder had to be replaced while only a read
     * action was held, and cleared only when handleJustLoadedRoute finishes with all AIP tiles
     * present.
     */
    @JsonView(JsonFilter.Ignore.class)
    private volatile boolean bMustExecuteHandleJustLoadedRoute = false;

    /**
     * Null until an aircraft id is set; the getters substitute the default aircraft when it is
     * missing or its model cannot be loaded.
     */
    @Nullable
    private AircraftModelHolder aircraftModelHolder = null;

    /**
     * Route-wide overrides where null means the aircraft model's value applies; the setters store
     * null for out-of-range input instead of rejecting it.
     */
    @Nullable private Double Velocity = null;
    @Nullable private Double CruiseAltitude = null;
    @Nullable private Double CruiseFuelFlow = null;
    @Nullable private Double WindSpeed = null;
    @Nullable private Integer WindDirection = null;

    /**
     * Cached totals, set to null on every leg recomputation and refilled lazily by
     * getTotalDistance and getTotalETE.
     */
    @Nullable
    private GeneralInfoCache generalInfoCache = null;

    /**
     * Stops checkMaxFuelWithWarning from repeating its alert until fuel becomes sufficient again.
     */
    @JsonView(JsonFilter.Ignore.class)
    private volatile boolean bFuelExceededWarningShown = false;

    /**
     * A leg's position in this list equals its id once updateRouteSameWaypointIndexAndIds has run;
     * JSON input may also name this property waypoints.
     */
    @JsonAlias("waypoints")
    @NonNull
    private List<Leg> legs;
    /**
     * One cached GreatCircle per pair of consecutive legs, filled lazily by getGreatCircle and not
     * serialised.
     */
    private transient GreatCircle[] greatCircles = null;
    /**
     * Read and write actions on this lock are taken again from inside write actions throughout the
     * class, for example addLeg inside addLeg, so the code relies on the same thread being able to
     * re-enter it.
     */
    private final transient ReadWriteActionLock readWriteLock = new ReadWriteActionLock();

    /**
     * No-argument constructor that Jackson can use; it leaves the aircraft unset, and
     * loadFromString relies on handleJustLoadedRoute to supply one.
     */
    private Route() {
        legs = new ArrayList<>();
    }

    /**
     * A new route starts with the default aircraft; with no legs yet, setAircraftModelId does not
     * mark it changed.
     */
    public Route(Context context) {
        this();

        this.setAircraftModelId(context, AircraftTools.getDefaultAircraftId(context));
    }

    /**
     * Copies under the source route's read action so the snapshot is consistent. Settings and
     * flags are always copied; legs (each through the Leg copy constructor) and the totals cache
     * only when bCopyLegs is true. uid keeps its initial -1, so saving the copy inserts a new row,
     * and the holder copy carries only the id, so the aircraft model is loaded again on demand.
     */
    public Route(Route copyRoute, boolean bCopyLegs) {
        copyRoute.readWriteLock.readAction(() -> {
            this.Name = copyRoute.Name;
            this.bHasBeenChanged = copyRoute.bHasBeenChanged;
            this.aircraftModelHolder = copyRoute.aircraftModelHolder != null ? new AircraftModelHolder(copyRoute.aircraftModelHolder) : null;

            this.CruiseAltitude = copyRoute.CruiseAltitude;
            this.CruiseFuelFlow = copyRoute.CruiseFuelFlow;
            this.Velocity = copyRoute.Velocity;
            this.WindSpeed = copyRoute.WindSpeed;
            this.WindDirection = copyRoute.WindDirection;

            if (bCopyLegs) {
                this.legs = new ArrayList<>(copyRoute.getLegCount());
                for (Leg leg : copyRoute.getAllLegs())
                    this.legs.add(new Leg(leg));

                this.generalInfoCache = copyRoute.generalInfoCache != null ? new GeneralInfoCache(copyRoute.generalInfoCache) : null;
            } else {
                // Without legs the cached totals would not match, so the cache starts empty.
                this.legs = new ArrayList<>();
                this.generalInfoCache = null;
            }
            this.bFuelExceededWarningShown = copyRoute.bFuelExceededWarningShown;
            this.bMustExecuteHandleJustLoadedRoute = copyRoute.bMustExecuteHandleJustLoadedRoute;
        });
    }

    /**
     * Compares uid, name, aircraft holder, overrides and legs; the change and pending flags, the
     * totals cache and the great-circle cache are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Route)) return false;
        Route mRoute = (Route) o;

        return (boolean)readWriteLock.readAction(() ->
            this.uid == mRoute.uid &&
            Objects.equals(this.Name, mRoute.Name) &&
            Objects.equals(this.aircraftModelHolder, mRoute.aircraftModelHolder) &&
            Objects.equals(this.Velocity, mRoute.Velocity) &&
            Objects.equals(this.CruiseAltitude, mRoute.CruiseAltitude) &&
            Objects.equals(this.CruiseFuelFlow, mRoute.CruiseFuelFlow) &&
            Objects.equals(this.WindSpeed, mRoute.WindSpeed) &&
            Objects.equals(this.WindDirection, mRoute.WindDirection) &&
            Objects.equals(this.legs, mRoute.legs)
        );
    }

    /**
     * Hashes the same fields that equals compares, so equal routes hash alike.
     */
    @Override
    public int hashCode() {
        return (int)readWriteLock.readAction(() -> Objects.hash(
            uid,
            Name,
            aircraftModelHolder,
            Velocity,
            CruiseAltitude,
            CruiseFuelFlow,
            WindSpeed,
            WindDirection,
            legs
        ));
    }

    /**
     * Parses JSON and flags the result for handleJustLoadedRoute. A database load keeps the stored
     * uid and counts as unchanged; any other source gets uid -1 and counts as changed, so save()
     * inserts a new row. With a null context the post-processing waits and the pending flag stays
     * set; a null parse result is returned as is.
     */
    public static Route loadFromString(Context context, String JSONString, boolean bFromDB) {
        final Route newRoute = oT.Json.fromJson(JSONString, Route.class);

        //context might be null
        if (newRoute != null) {
            newRoute.setMustCallHandleLoadedRoute();
            if (bFromDB) //Load from db: mark as saved
                newRoute.bHasBeenChanged = false;
            else { //Not loaded from db: mark as not saved
                newRoute.uid = -1L;
                newRoute.bHasBeenChanged = true;
            }
            if (context != null) {
                // This can still leave the flag set if AIP tiles are missing; callers can check
                // the flag again through later handleJustLoadedRoute calls.
                newRoute.handleJustLoadedRoute(context);
            }
        }
        return newRoute;
    }

    /**
     * Returns true at once when nothing is pending. Otherwise it makes sure an aircraft model
     * exists and rebinds airport, navaid and reporting-point legs to current AIP data; only when
     * every leg's tile is downloaded does it renumber leg ids, recompute all legs and clear the
     * flag. A false result leaves the flag set, so a later call, for example from
     * getTotalDistanceFromCache, tries again.
     */
    public boolean handleJustLoadedRoute(Context context) {
        if (!bMustExecuteHandleJustLoadedRoute)
            return true;

        return (boolean) readWriteLock.writeAction(() -> {
            ensureAircraftModel(context);
            boolean bAreAllAIPTilesDownloaded = updateLegsWithAIP(context);

            if (bAreAllAIPTilesDownloaded) {
                //Reassign the leg ids
                updateRouteSameWaypointIndexAndIds();
                updateAllLegs(context);
                bMustExecuteHandleJustLoadedRoute = false;
            }
            return bAreAllAIPTilesDownloaded;
        });
    }

    public void setMustCallHandleLoadedRoute() {
        bMustExecuteHandleJustLoadedRoute = true;
    }

    /**
     * The auto name is built on each call and never stored, so an unnamed route keeps following
     * its first and last legs.
     */
    public String getName(Context context) {
        return readWriteLock.readAction(() -> {
            if (Name.isEmpty()) {
                return getAutoName(context, null, null);
            } else {
                return Name;
            }
        });
    }

    /**
     * Null is ignored. Setting the same name still counts as a change when the route was never
     * saved (uid below 0), so naming a fresh route marks it for saving.
     */
    public void setName(String mName) {
        if (mName == null)
            return;
        readWriteLock.writeAction(() -> {
            if (!Name.equals(mName) || !getHasBeenSaved()) {
                Name = mName;
                bHasBeenChanged = true;
            }
        });
    }

    //Use this function if you want the name, but NOT have the route ACTUALLY named yet
    public String getAutoName(Context context, @Nullable Leg firstLeg, @Nullable Leg lastLeg) {
        // Explicit legs are used only when both are given; otherwise the route's first and last
        // legs are used if it has at least two. Example: legs named A, B and C give "A - C". With
        // fewer than two legs and no explicit pair, the default_routeName resource is returned.
        return readWriteLock.readAction(() -> {
            @Nullable
            Leg mFirstLeg = firstLeg;
            @Nullable
            Leg mLastLeg = lastLeg;
            if ((mFirstLeg == null || mLastLeg == null) && (legs.size() >= 2)) {
                mFirstLeg = legs.get(0);
                mLastLeg = legs.get(legs.size() - 1);
            }

            if (mFirstLeg != null && mLastLeg != null)
                return mFirstLeg.getName(context, true) + " - " +
                        mLastLeg.getName(context, true);
            else
                return context.getString(R.string.default_routeName);
        });
    }


    /**
     * uid -1 gives false; any stored id, 0 included, gives true.
     */
    public boolean getHasBeenSaved() {
        return (boolean) readWriteLock.readAction(() -> uid >= 0);
    }
    public boolean getHasBeenChanged() {
        return bHasBeenChanged;
    }

    /**
     * The changed flag is cleared before the route is handed to Data.Sync. An unsaved route is
     * inserted and the listener runs from the insert callback with the context that callback
     * passes; a saved route is updated by uid and the listener is called right away with the
     * caller's context. A null listener is skipped.
     */
    public void save(Context context, final OnSaveListener listener) {
        oT.Logging.log(Log.DEBUG, "Saving route.");
        readWriteLock.writeAction(() -> {
            bHasBeenChanged = false;

            if (uid < 0) {
                final Route mRoute = this;
                Data.Sync.insert(context, "route", this, (saveContext, insertedId) -> {
                    if (listener != null)
                        listener.onSaved(saveContext, mRoute);
                });
            }
            else {
                Data.Sync.update(context, "route", uid, this);
                if (listener != null)
                    listener.onSaved(context, this);
            }
        });
    }


    /**
     * Any implicit string conversion such as concatenation throws; toJsonString returns the JSON
     * form.
     */
    @Override
    public String toString() {
        throw new UnsupportedOperationException("Use toJsonString() instead.");
    }

    /**
     * Serialises inside a read action so no write action can change the route while it is
     * converted.
     */
    public String toJsonString() {
        return (String)readWriteLock.readAction(() -> oT.Json.toJson(this));
    }

    /**
     * An unsaved route has no row, so nothing happens. The route is taken out of folders before
     * its row is deleted.
     */
    public void delete(final Context context) {
        if (getHasBeenSaved()) {
            oT.Logging.log(Log.DEBUG,"Deleting route.");
            RouteTools.removeRouteFromFolders(context, uid);
            Data.Sync.delete(context, "route", uid);
        }
    }

    /**
     * Returns the holder's model when it can be loaded. Otherwise the default aircraft is
     * substituted and an exception is recorded for diagnostics. If this thread holds the write
     * lock, setAircraftModelId installs the default and recomputes all legs; if not, the holder is
     * swapped in syncedReadAction without recomputation, and a route with legs is marked changed
     * and flagged for handleJustLoadedRoute so its legs are recomputed later.
     */
    public AircraftModel getAircraftModel(Context context) {
        return (AircraftModel) readWriteLock.readAction(() -> {
            AircraftModel aircraftModel = aircraftModelHolder != null ? aircraftModelHolder.getAircraftModel(context) : null;
            if (aircraftModel != null)
                return aircraftModel;

            if (readWriteLock.isWriteLockedByCurrentThread()) {
                oT.Logging.log(Log.WARN, "AircraftHolder is null: " + oT.YN(aircraftModelHolder == null));
                oT.Logging.recordException(new Exception("getAircraftModel() must write, but has lock."));
                setAircraftModelId(context, AircraftTools.getDefaultAircraftId(context));
                return aircraftModelHolder.getAircraftModel(context);
            } else {
                return readWriteLock.syncedReadAction(() -> {
                    oT.Logging.log(Log.WARN, "AircraftHolder is null: " + oT.YN(aircraftModelHolder == null));
                    oT.Logging.recordException(new IllegalStateException("getAircraftModel() must write without lock."));
                    AircraftModelHolder newHolder = new AircraftModelHolder(AircraftTools.getDefaultAircraftId(context));
                    AircraftModel newAircraftModel = newHolder.getAircraftModel(context);
                    // The leg count is only used to decide whether the swapped aircraft must be
                    // recorded as a change.
                    int prevLegCount = getLegCount();
                    aircraftModelHolder = newHolder;
                    if (prevLegCount > 0) {
                        bHasBeenChanged = true;
                        bMustExecuteHandleJustLoadedRoute = true;
                    }
                    return newAircraftModel;
                });
            }
        });
    }

    /**
     * Same fallback as getAircraftModel but keyed on the id: any id of 0 or more is returned as
     * is, whether or not its model can be loaded.
     */
    public long getAircraftModelId(Context context) {
        return (long) readWriteLock.readAction(() -> {
            long mId = aircraftModelHolder != null ? aircraftModelHolder.aircraftModelId : -1L;
            if (mId >= 0)
                return mId;

            if (readWriteLock.isWriteLockedByCurrentThread()) {
                oT.Logging.log(Log.WARN, "AircraftHolder is null: " + oT.YN(aircraftModelHolder == null));
                oT.Logging.recordException(new Exception("getAircraftModelId() must write, but has lock."));
                setAircraftModelId(context, AircraftTools.getDefaultAircraftId(context));
                return aircraftModelHolder.aircraftModelId;
            } else {
                return readWriteLock.syncedReadAction(() -> {
                    oT.Logging.log(Log.WARN, "AircraftHolder is null: " + oT.YN(aircraftModelHolder == null));
                    oT.Logging.recordException(new Exception("getAircraftModelId() must write without lock."));

                    int prevLegCount = getLegCount();
                    aircraftModelHolder = new AircraftModelHolder(AircraftTools.getDefaultAircraftId(context));
                    if (prevLegCount > 0) {
                        bHasBeenChanged = true;
                        bMustExecuteHandleJustLoadedRoute = true;
                    }
                    return aircraftModelHolder.aircraftModelId;
                });
            }
        });
    }

    /**
     * Passing the current id does nothing. A new id replaces the holder, dropping any loaded
     * model, marks the route changed only when it has legs, and recomputes all legs with the new
     * aircraft's data.
     */
    public void setAircraftModelId(Context context, long aircraftModelId) {
        readWriteLock.writeAction(() -> {
            if (aircraftModelHolder != null) {
                if (aircraftModelHolder.aircraftModelId == aircraftModelId)
                    return;
            }
            aircraftModelHolder = new AircraftModelHolder(aircraftModelId);
            if (getLegCount() > 0)
                bHasBeenChanged = true;
            updateAllLegs(context);
        });
    }

    /**
     * Only replaces the holder: no change flag and no leg recomputation, unlike
     * setAircraftModelId.
     */
    public void setAircraftModelIdForAPI(long AircraftModelCloudDbId) {
        readWriteLock.writeAction(() -> aircraftModelHolder = new AircraftModelHolder(AircraftModelCloudDbId));
    }

    /**
     * Returns -1 when no holder is set, with no fallback to the default aircraft.
     */
    public long getAircraftModelIdFromAPI() {
        return (long) readWriteLock.readAction(() -> aircraftModelHolder != null ? aircraftModelHolder.aircraftModelId : -1L);
    }

    /**
     * Unloading makes the next getAircraftModel read the model from the database again, and the
     * legs are recomputed with it; without a holder nothing happens.
     */
    public void reloadAircraftModel(Context context) {
        readWriteLock.writeAction(() -> {
            if (aircraftModelHolder != null) {
                aircraftModelHolder.unload();
                bHasBeenChanged = true;
                updateAllLegs(context);
            }
        });
    }

    /**
     * Installs the default aircraft when there is no holder or its model cannot be read.
     */
    public void ensureAircraftModel(Context context) {
        readWriteLock.writeAction(() -> {
             if (aircraftModelHolder == null || aircraftModelHolder.getAircraftModel(context) == null) {
                 setAircraftModelId(context, AircraftTools.getDefaultAircraftId(context));
             }
         });
    }

    /**
     * Builds the aircraft state at the first waypoint, or null for an empty route. Fuel is the
     * first leg's Fuel_Leaving, else the model's maximum fuel, and the last argument is MTOM minus
     * that fuel, e.g. MTOM 1000 and fuel 120 give 880. Altitude is 0 for models without climb and
     * descent, the ground altitude when starting at an airport, and the cruise altitude otherwise.
     */
    public @Nullable AircraftState getAircraftStateStart(Context context) {
        return (AircraftState) readWriteLock.readAction(() -> {
            if (legs.isEmpty())
                return null;

            AircraftModel aircraftModel = getAircraftModel(context);
            Leg leg0 = legs.get(0);
            double fuelStart = leg0.Fuel_Leaving != null ? leg0.Fuel_Leaving : aircraftModel.getMaxFuelMass();
            double altitude = aircraftModel.supportsClimbAndDescent() ?
                    (leg0.getType() == Data.eWaypointTypes.airport ? leg0.getGndAltitude() : getCruiseAltitude(context))
                    : 0;
            return new AircraftState(altitude, leg0.getCoords(), fuelStart, aircraftModel.getMTOM() - fuelStart);
        });
    }

    /**
     * A null, zero or negative override falls back to the model's cruise speed.
     */
    public double getCruiseVelocity(Context context) {
        return (double) readWriteLock.readAction(() -> {
            if (Velocity != null && !(Velocity <= 0.0)) return Velocity;
            return getAircraftModel(context).getCruiseSpeed();
        });
    }

    /**
     * Null, zero or negative input clears the override. A change is detected when a value appears
     * or an existing value differs, including turning into null, so repeating the same value
     * recomputes nothing. Example: Velocity 120 and input 0 clear it and recompute with the model
     * speed; Velocity null and input -5 change nothing.
     */
    public void setVelocity(Context context, @Nullable Double newValue) {
        readWriteLock.writeAction(() -> {
            Double newVelocity = newValue != null && newValue > 0 ? newValue : null;
            if ((Velocity == null && newVelocity != null) ||
                    Velocity != null && !Velocity.equals(newVelocity)) {
                bHasBeenChanged = true;
                this.Velocity = newVelocity;
                updateAllLegs(context);
            }
        });
    }

    /**
     * An override below 152.4 falls back to the model's cruise altitude, which also covers such
     * values read from JSON, since setCruiseAltitude never stores one.
     */
    public double getCruiseAltitude(Context context) {
        return (double) readWriteLock.readAction(() -> {
            if (CruiseAltitude != null && !(CruiseAltitude < 152.4)) return CruiseAltitude;
            return getAircraftModel(context).getCruiseAltitude();
        });
    }

    /**
     * Same change detection as setVelocity; null or input below 152.4 clears the override.
     */
    public void setCruiseAltitude(Context context, @Nullable Double value) {
        readWriteLock.writeAction(() -> {
            Double newCruiseAltitude = value != null && value >= 152.4 ? value : null;
            if ((this.CruiseAltitude == null && newCruiseAltitude != null) ||
                    this.CruiseAltitude != null && !this.CruiseAltitude.equals(newCruiseAltitude)) {
                bHasBeenChanged = true;
                this.CruiseAltitude = newCruiseAltitude;
                updateAllLegs(context);
            }
        });
    }

    /**
     * Zero or negative values count as unset.
     */
    public boolean hasCruiseFuelFlow() {
        return (boolean) readWriteLock.readAction(() -> CruiseFuelFlow != null && CruiseFuelFlow > 0);
    }

    /**
     * Without a positive override, the model's fuel flow for the cruise segment is used.
     */
    public double getCruiseFuelFlow(Context context) {
        return (double) readWriteLock.readAction(() -> {
            if (!hasCruiseFuelFlow()) return getAircraftModel(context).getFuelFlow(AircraftModel.eFlightSegment.cruise);
            return CruiseFuelFlow;
        });
    }

    /**
     * Null, NaN, zero and negative input all clear the override; otherwise the same change
     * detection as setVelocity.
     */
    public void setCruiseFuelFlow(Context context, @Nullable Double value) {
        readWriteLock.writeAction(() -> {
            Double newCruiseFuelFlow = value != null && !value.isNaN() && value > 0 ? value : null;
            if ((this.CruiseFuelFlow == null && newCruiseFuelFlow != null) ||
                    this.CruiseFuelFlow != null && !this.CruiseFuelFlow.equals(newCruiseFuelFlow)) {
                bHasBeenChanged = true;
                this.CruiseFuelFlow = newCruiseFuelFlow;
                updateAllLegs(context);
            }
        });
    }

    /**
     * Zero counts as set; only null or a negative value is unset.
     */
    public boolean isWindSpeedSet() {
        return (boolean) readWriteLock.readAction(() -> WindSpeed != null && WindSpeed >= 0.0);
    }

    /**
     * Reads 0 when unset, so isWindSpeedSet is needed to tell an explicit 0 from no value.
     */
    public double getWindSpeed() {
        return (double) readWriteLock.readAction(() -> isWindSpeedSet() ? WindSpeed : 0.0);
    }

    /**
     * Null or negative input removes the override, while 0 is stored.
     */
    public void setWindSpeed(Context context, @Nullable Double value) {
        readWriteLock.writeAction(() -> {
            Double newWindSpeed = value != null && value >= 0 ? value : null;
            if ((this.WindSpeed == null && newWindSpeed != null) ||
                    this.WindSpeed != null && !this.WindSpeed.equals(newWindSpeed)) {
                bHasBeenChanged = true;
                this.WindSpeed = newWindSpeed;
                updateAllLegs(context);
            }
        });
    }

    /**
     * A direction of 0 counts as set.
     */
    public boolean isWindDirectionSet() {
        return (boolean) readWriteLock.readAction(() -> WindDirection != null && WindDirection >= 0);
    }



    /**
     * Returns 0 when unset, so callers that must tell 0 from unset need isWindDirectionSet.
     */
    public int getWindDirection() {
        return (int) readWriteLock.readAction(() -> isWindDirectionSet() ? WindDirection : 0);
    }

    /**
     * Same pattern as setWindSpeed: null or a negative value removes the direction.
     */
    public void setWindDirection(Context context, @Nullable Integer value) { //set null for removal
        readWriteLock.writeAction(() -> {
            Integer newWindDirection = value != null && value >= 0 ? value : null;
            if ((this.WindDirection == null && newWindDirection != null) ||
                    this.WindDirection != null && !this.WindDirection.equals(newWindDirection)) {
                bHasBeenChanged = true;
                this.WindDirection = newWindDirection;
                updateAllLegs(context);
            }
        });
    }

    /**
     * An index past the last leg is ignored, and a null or negative altitude clears the leg's
     * plan. At a stopover airport a reachedHere altitude is turned into fromHere. After a change,
     * required altitudes around the leg are cleared and legs are recomputed from the earliest
     * index removeRequiredAltitudes reports.
     */
    public void setAltitudeForLeg(Context context, Leg.PlannedAltitude plannedAltitude, int iLegId) {
        readWriteLock.writeAction(() -> {
            if (iLegId >= this.legs.size()) return;

            Leg.PlannedAltitude newPlannedAltitude = plannedAltitude != null && plannedAltitude.value >= 0.0 ? plannedAltitude : null;
            Leg leg = this.legs.get(iLegId);

            if (newPlannedAltitude != null
                    && isStopOverAirport(leg)
                    && newPlannedAltitude.type == Leg.PlannedAltitude.eAltitudeTypes.reachedHere) {
                    newPlannedAltitude = new Leg.PlannedAltitude(newPlannedAltitude.value, Leg.PlannedAltitude.eAltitudeTypes.fromHere);
            }

            if ((leg.plannedAltitude == null && newPlannedAltitude != null) ||
                    leg.plannedAltitude != null && !leg.plannedAltitude.equals(newPlannedAltitude)) {
                bHasBeenChanged = true;
                leg.plannedAltitude = newPlannedAltitude;
                updateLegAndFollowing(context, removeRequiredAltitudes(iLegId));
            }
        });
    }

    //Returns the soonest leg altitude that was removed
    private int removeRequiredAltitudes(int iLegId) {
        // Clears computed required altitudes around a leg and returns where recomputation must
        // start. The leg and the following legs are cleared up to and including the next stopover
        // airport. Going backwards, clearing stops at the first leg already cleared, or at a
        // stopover airport after clearing it, and that index is returned; reaching the start gives
        // 0. Example: six legs, iLegId 3, leg 1 a stopover, legs 1 and 2 holding required
        // altitudes: legs 3 to 5 are cleared, then 2 and 1, and 1 is returned.
        return (int)readWriteLock.writeAction(() -> {
            int iLowestLegIdWithRemovedRequierment = 0;
            // An out-of-range index, -1 included, clears every leg and returns 0.
            if (iLegId < 0 || iLegId >= legs.size()) {
                for (int iLegIdx = 0; iLegIdx < legs.size(); iLegIdx++)
                    legs.get(iLegIdx).requiredAltitude = null;
                return iLowestLegIdWithRemovedRequierment;
            }

            //Remove it from current
            legs.get(iLegId).requiredAltitude = null;
            for (int iRemovalId = iLegId + 1; iRemovalId < legs.size(); iRemovalId++) {
                legs.get(iRemovalId).requiredAltitude = null;
                if (isStopOverAirport(legs.get(iRemovalId)))
                    break;
            }
            for (int iRemovalIdx = iLegId - 1; iRemovalIdx >= 0; iRemovalIdx--) {
                // A leg that has no requirement left marks where an earlier clearing already
                // stopped, so the walk ends there.
                if (legs.get(iRemovalIdx).requiredAltitude == null) { //This stops the walk backwards, because the requierment has already been chekked for
                    iLowestLegIdWithRemovedRequierment = iRemovalIdx;
                    break;
                }
                legs.get(iRemovalIdx).requiredAltitude = null;
                if (isStopOverAirport(legs.get(iRemovalIdx))) {
                    iLowestLegIdWithRemovedRequierment = iRemovalIdx;
                    break;
                }
            }
            return iLowestLegIdWithRemovedRequierment;
        });
    }

    /**
     * Returns false without changes when the leg's id is past the end or the item's setter returns
     * false; otherwise marks the route changed and recomputes from where requirements were
     * cleared.
     */
    public boolean setVelocityForLegItem(Context context, Leg leg, Leg.LegItem legItem, @Nullable Double velocity) {
        return (boolean) readWriteLock.writeAction(() -> {
            if (leg.id >= this.legs.size() || !legItem.setVelocity(velocity)) return false;
            bHasBeenChanged = true;
            updateLegAndFollowing(context, removeRequiredAltitudes(leg.id));
            return true;
        });
    }

    /**
     * Same flow as setVelocityForLegItem, applied to the item's wind.
     */
    public boolean setWindForLegItem(Context context, Leg leg, Leg.LegItem legItem, @Nullable WeatherDefinitions.clsWind wind) {
        return (boolean) readWriteLock.writeAction(() -> {
            if (leg.id >= legs.size() || !legItem.setWind(wind)) return false;
            bHasBeenChanged = true;
            updateLegAndFollowing(context, removeRequiredAltitudes(leg.id));
            return true;
        });
    }

    /**
     * Same flow as setVelocityForLegItem, applied to the item's fuel flow.
     */
    public boolean setFuelFlowForLegItem(Context context, Leg leg, Leg.LegItem legItem, @Nullable Double fuelFlow) {
        return (boolean) readWriteLock.writeAction(() -> {
            if (leg.id >= legs.size() || !legItem.setFuelFlow(fuelFlow)) return false;
            bHasBeenChanged = true;
            updateLegAndFollowing(context, removeRequiredAltitudes(leg.id));
            return true;
        });
    }

    /**
     * Indices at or past the last leg are ignored, except index 0 of a one-leg route; with four
     * legs, 0 to 2 are accepted and 3 is ignored. Null or non-positive input clears the value. A
     * reachedHere planned altitude becomes fromHere, as setAltitudeForLeg does for stopover
     * airports.
     */
    public void setFuelLeavingForLeg(Context context, @Nullable Double value, int iLegId) {
        readWriteLock.writeAction(() -> {
            if (iLegId >= legs.size() - 1 &&
                    !(iLegId == 0 && legs.size() == 1)) // A single waypoint route may still be changed
                return; //can't change ->value of destination

            Double newFuelLeaving = (value != null && value > 0) ? value : null;

            Leg leg = legs.get(iLegId);
            if ((leg.Fuel_Leaving == null && newFuelLeaving != null) ||
                    leg.Fuel_Leaving != null && !leg.Fuel_Leaving.equals(newFuelLeaving)) {
                bHasBeenChanged = true;
                leg.Fuel_Leaving = newFuelLeaving;
                if (leg.plannedAltitude != null && leg.plannedAltitude.type == Leg.PlannedAltitude.eAltitudeTypes.reachedHere)
                    leg.plannedAltitude = new Leg.PlannedAltitude(leg.plannedAltitude.value, Leg.PlannedAltitude.eAltitudeTypes.fromHere);
                // Starts one leg before the edited leg, or earlier if clearing reached further
                // back, never below 0; e.g. leg 2 with removal returning 2 starts at 1.
                updateLegAndFollowing(context, Math.max(0, Math.min(removeRequiredAltitudes(iLegId), iLegId - 1)));
            }
        });
    }

    /**
     * A stopover is an airport leg with a planned departure fuel; removeRequiredAltitudes stops
     * its clearing at such legs.
     */
    public boolean isStopOverAirport(Leg leg) {
        return (boolean) readWriteLock.readAction(() -> leg.getType() == Data.eWaypointTypes.airport && leg.Fuel_Leaving != null);
    }

    /**
     * Wraps the coordinates as a direct-to-origin point and inserts it as the first leg.
     */
    public void addDirectToOrigin(Context context, Coordinates coords) {
        readWriteLock.writeAction(()-> addLeg(context, coords, true, -1));
    }
    /**
     * Appends the waypoint as the last leg.
     */
    public void addLeg(Context context, Object addWaypoint) {
        readWriteLock.writeAction(() -> addLeg(context, addWaypoint, false, -1));
    }
    /**
     * Inserts at iLegId and shifts later legs back; a negative index appends.
     */
    public void addLeg(Context context, Object addWaypoint, int iLegId) {
        readWriteLock.writeAction(() -> addLeg(context, addWaypoint, false, iLegId));
    }
    /**
     * Shared insert path. Adding to an empty route first resets the aircraft to the default. The
     * new leg is inserted, ids renumbered, required altitudes cleared from the leg before it (0
     * for a new first leg), legs recomputed and the fuel alert checked, and then listeners hear of
     * the added leg. An index larger than the leg count makes List.add throw.
     */
    private void addLeg(final Context context, Object addWaypoint, boolean bDirectToOrigin, int iLegId) {
        readWriteLock.writeAction(() -> {
            Object newWaypoint = addWaypoint;
            int iNewLegId = iLegId;
            if (legs.isEmpty()) setAircraftModelId(context, AircraftTools.getDefaultAircraftId(context));
            if (bDirectToOrigin) {
                newWaypoint = new Leg.CoordsWaypoint((Coordinates) newWaypoint, true);
                iNewLegId = 0;
            } else if (iNewLegId < 0)
                iNewLegId = legs.size();

            bHasBeenChanged = true;
            legs.add(iNewLegId, new Leg(newWaypoint));
            updateRouteSameWaypointIndexAndIds();
            updateLegAndFollowing(context, removeRequiredAltitudes(Math.max(0, iNewLegId - 1)));
            checkMaxFuelWithWarning(context);
        });
        fireListeners(onRouteListener -> onRouteListener.onAddedLeg(this));
    }


    /**
     * An out-of-range index is ignored. The existing Leg object is reinitialised with the new
     * waypoint and its temporary coordinates reset; with bCheckFuel false the insufficient-fuel
     * alert is skipped.
     */
    public void replaceLeg(Context context, Object newWaypoint, int iLegId, boolean bCheckFuel) {
        readWriteLock.writeAction(() -> {
            if (iLegId < 0 || iLegId >= legs.size())
                return;

            bHasBeenChanged = true;
            Leg mLeg = legs.get(iLegId);
            mLeg.init(newWaypoint);
            mLeg.resetTempCoords();
            updateRouteSameWaypointIndexAndIds();
            updateLegAndFollowing(context, removeRequiredAltitudes(iLegId));
            if (bCheckFuel)
                checkMaxFuelWithWarning(context);
        });
    }

    /**
     * Replaces with the fuel check enabled.
     */
    public void replaceLeg(Context context, Object newWaypoint, int iLegId) {
        readWriteLock.writeAction(() -> replaceLeg(context, newWaypoint, iLegId, true));
    }

    /**
     * iNewId may equal the leg count to move a leg to the end: after removal the list is one
     * shorter and the insert index is clamped, e.g. five legs, moving 1 to 5 inserts at min(5, 4)
     * = 4, the last position. Required altitudes are cleared around both positions, and
     * recomputation starts one before the lower of the two returned indices, never below 0.
     */
    public void moveLeg(final Context context, int iOriginalId, int iNewId) {
        readWriteLock.writeAction(() -> {
            bHasBeenChanged = true;

            if (!(iOriginalId <= legs.size() - 1 && iNewId <= legs.size() && iOriginalId >= 0 && iNewId >= 0))
                return;
            Leg mLeg = legs.get(iOriginalId);
            mLeg.requiredAltitude = null;
            legs.remove(iOriginalId);
            legs.add(Math.min(iNewId, legs.size()), mLeg);

            updateRouteSameWaypointIndexAndIds();

            int iOldFirstRequiermentIdx = removeRequiredAltitudes(iNewId);

            // When the leg moved earlier, the leg that now sits at the old index has a new
            // neighbour, so its requirement is dropped too.
            if (iNewId < iOriginalId)
                legs.get(iOriginalId).requiredAltitude = null;

            int iNewFirstRequiermentIdx = removeRequiredAltitudes(iOriginalId);

            updateLegAndFollowing(context, Math.max(0, Math.min(iOldFirstRequiermentIdx,iNewFirstRequiermentIdx) - 1));
            checkMaxFuelWithWarning(context);
        });
    }

    /**
     * An index at or past the end removes nothing but still recomputes, and listeners always
     * receive the requested index. Removing leg i clears leg i-1's requirement, since its next
     * waypoint changed, and clearing spreads from there; removing leg 0 restarts at 0. An emptied
     * route skips recomputation and the fuel check.
     */
    public void removeLeg(Context context, int iLegId) {
        readWriteLock.writeAction(() -> {
            bHasBeenChanged = true;

            int iOldFirstRequiermentIdx = 0;
            if (iLegId < legs.size()) {
                legs.remove(iLegId);
                if (iLegId > 0) {
                    legs.get(iLegId - 1).requiredAltitude = null;
                    iOldFirstRequiermentIdx = removeRequiredAltitudes(iLegId - 1);
                }
            }
            if (getLegCount() > 0) {
                updateRouteSameWaypointIndexAndIds();
                updateLegAndFollowing(context, iOldFirstRequiermentIdx);
                checkMaxFuelWithWarning(context);
            }
        });
        fireListeners(onRouteListener -> onRouteListener.onRemovedLeg(this, iLegId));
    }

    /**
     * Discards the totals cache and, with at least two legs, updates each leg from iLegIndex to
     * the end. A leg whose update returns false without its failure flag set makes the loop step
     * back two, so its predecessor and then the leg itself are redone; e.g. leg 4 returning false
     * sets the counter to 2, and the loop continues with 3 and then 4.
     */
    private void updateLegAndFollowing(Context context, int iLegIndex) {
       readWriteLock.writeAction(() -> {
           generalInfoCache = null;

           if (legs.size() < 2)
               return;

           int iMinLegIndex = iLegIndex;

           for (int iCounter = iLegIndex; iCounter < legs.size(); iCounter++) {
               boolean bUpdateWasSuccessful = legs.get(iCounter).update(context, this);
               if (!bUpdateWasSuccessful && !legs.get(iCounter).getLastUpdateFailed()) { //Don't redo the update if it failed or succeeded
                   iCounter -= 2;
                   iMinLegIndex = Math.min(iMinLegIndex, iCounter);
               }
           }

           // The earliest leg revisited decides where item cleanup starts; Math.max keeps that
           // index at 0 or above.
           iMinLegIndex = Math.max(0, iMinLegIndex);

           // Leg items are tidied only after all updates have settled, from the earliest leg
           // touched.
           for (int iCounter = iMinLegIndex; iCounter < legs.size(); iCounter++) {
               legs.get(iCounter).cleanupLegItems();
           }
        });
        fireListeners(onRouteListener -> onRouteListener.onLegsUpdated(this));
    }

    /**
     * All computed required altitudes are dropped and negative planned altitudes discarded before
     * a full recomputation from leg 0.
     */
    public void updateAllLegs(Context context) {
        readWriteLock.writeAction(() -> {
            for (Leg leg : legs) {
                leg.requiredAltitude = null;
                if (leg.plannedAltitude != null && leg.plannedAltitude.value < 0.0) //A negative Planned Altitude is faulty data
                    leg.plannedAltitude = null; //remove it
            }
            updateLegAndFollowing(context, 0);
        });
    }

    public int getLegCount() {
        return (int)readWriteLock.readAction(() -> legs.size());
    }

    /**
     * Returns null for an index at or past the end.
     */
    public Leg getLeg(int iLegId) {
        return readWriteLock.readAction(() -> iLegId < legs.size() ? legs.get(iLegId) : null);
    }

    /**
     * The first leg has no predecessor, so cruise is assumed; otherwise the previous leg's last
     * item type is used, which relies on leg ids matching list positions.
     */
    public Leg.LegItem.eLegItemType getSafePrevLegItemTypeForWaypoint(Leg leg) {
        return (Leg.LegItem.eLegItemType)readWriteLock.readAction(() -> (leg.id > 0) ? getLeg(leg.id - 1).getSaveLastLegItemType() : Leg.LegItem.eLegItemType.cruise);
    }

    /**
     * The last leg has no following segment, so cruise is assumed; otherwise this leg's first item
     * type is used.
     */
    public Leg.LegItem.eLegItemType getSafeNextLegItemTypeForWaypoint(Leg leg) {
        return (Leg.LegItem.eLegItemType)readWriteLock.readAction(() -> (leg.id < getLegCount() - 1) ? leg.getSaveFirstLegItemType() : Leg.LegItem.eLegItemType.cruise);
    }

    /**
     * Valid indices run from 0 to the leg count minus 2, one per pair of consecutive legs. The
     * cache array is reallocated whenever the leg count changes, and an entry is rebuilt when
     * either endpoint moved; null is returned when either leg has no coordinates.
     */
    @Nullable
    public GreatCircle getGreatCircle(int iWpIndex) {
        return (GreatCircle) readWriteLock.readAction(() -> {
            if (iWpIndex < 0 || iWpIndex >= legs.size() - 1) return  null;
            if (greatCircles == null || greatCircles.length != legs.size() - 1)
                greatCircles = new GreatCircle[legs.size() - 1];

            Coordinates start = legs.get(iWpIndex).getCoords();
            Coordinates end = legs.get(iWpIndex + 1).getCoords();
            if ((start == null) || (end == null))
                return null;

            if (greatCircles[iWpIndex] == null || !greatCircles[iWpIndex].start.equals(start) || !greatCircles[iWpIndex].end.equals(end))
                greatCircles[iWpIndex] = new GreatCircle(start, end);
            return greatCircles[iWpIndex];
        });
    }

    /**
     * Collects the first leg's position and then the end point of every leg item in route order.
     * The LinkedHashSet keeps that order and drops repeated points, such as an item ending where
     * the route starts. Null for fewer than two legs or fewer than two distinct points.
     */
    @Nullable
    public LineString toLineString() {
        return (LineString) readWriteLock.readAction(() -> {
            if (legs.size() < 2) return null;

            HashSet<Coordinates> pointsHashset = new LinkedHashSet<>(legs.size());
            for (Leg leg : legs) {
                if (pointsHashset.isEmpty()) pointsHashset.add(leg.getCoords());
                for (int i = 0; i < leg.getLegItemCount(); i++)
                    pointsHashset.add(leg.getLegItemByIndex(i).stateEnd.coords);
            }

            if (pointsHashset.size() < 2) return null;
            return new LineString(new ArrayList<>(pointsHashset));
        });
    }

    /**
     * Builds 3D segments from waypoint mStartWpIndex to mEndWpIndex, where a negative start means
     * 0 and a negative end means the last leg. Null when the end is before the start, when a
     * non-negative range spans less than one waypoint, or when there are fewer than two legs.
     * Example: (-1, -1) on a five-leg route walks legs 0 to 3 and ends at leg 3's end state.
     */
    @Nullable
    public List<Line3D> toLine3Ds(Context context, int mStartWpIndex, int mEndWpIndex) {
        if (mEndWpIndex < mStartWpIndex) return null;
        if (mStartWpIndex >= 0 && mEndWpIndex - mStartWpIndex < 1) return null;
        return (List<Line3D>) readWriteLock.readAction( () -> {
            if (legs.size() < 2) return null;
            int startWpIndex = Math.max(mStartWpIndex,0);
            int endWpIndex = mEndWpIndex >= 0 ? mEndWpIndex : legs.size() - 1;

            List<Coordinates3D> points = new ArrayList<>();
            double terrainInterval = NavigationMap.getTerrainInterval(context);
            for (int iLegCounter = startWpIndex; iLegCounter < endWpIndex; iLegCounter++) {
                Leg tLeg = legs.get(iLegCounter);
                // Each item starts from the previous item's end state, beginning with the leg's
                // start state.
                AircraftState startState = new AircraftState(tLeg.stateStart);
                for (int iLegItemCounter = 0; iLegItemCounter < tLeg.getLegItemCount(); iLegItemCounter++) {
                    Leg.LegItem tLegItem = tLeg.getLegItemByIndex(iLegItemCounter);
                    SimulationEngine.SimState endState = tLegItem.stateEnd;
                    // The item's own velocity is put into the start state so the simulated climb
                    // or descent distance uses it.
                    startState.VTAS = tLegItem.getVelocity(context, this);
                    double mStartAltitude = startState.altitude;
                    double mEndAltitude = endState.altitude;
                    // Level items follow the great circle at constant altitude, with one point at
                    // the start of each of its segments.
                    if (oT.eq(mStartAltitude, mEndAltitude)) {
                        GreatCircle tGreatCircle = new GreatCircle(startState.coords, endState.coords);
                        for (Way tWay : tGreatCircle.getSegments()) {
                            points.add(new Coordinates3D(tWay.start, mStartAltitude));
                        }
                    } else {
                        Way tWay = new Way(startState.coords, endState.coords);
                        // Altitude changes are cut at multiples of terrainInterval. Example: 300
                        // to 1000 with interval 250 gives round(2.8) + 1 = 4; the loop adds 300,
                        // then the points where 500 and 750 are reached, and stops when the next
                        // target equals 1000, which the next item or the final end point supplies.
                        int iSegmentCount = (int)Math.round(Math.abs(mEndAltitude - mStartAltitude) / terrainInterval) + 1 ;
                        Coordinates3D prevSegmentPoint = new Coordinates3D(startState.coords, mStartAltitude);

                        if (iSegmentCount != 1) {
                            boolean bIsClimb = oT.eqgt(mEndAltitude, mStartAltitude);
                            for (int iSegmentIdx = 0; iSegmentIdx < iSegmentCount; iSegmentIdx++) {
                                // A point at the same position as the last one replaces it, so one
                                // position is not listed twice with different altitudes.
                                if (!points.isEmpty() && (oT.eq(points.get(points.size() - 1).lat(), prevSegmentPoint.lat()) && oT.eq(points.get(points.size() - 1).lng(), prevSegmentPoint.lng())))
                                    points.set(points.size() - 1, new Coordinates3D(prevSegmentPoint, prevSegmentPoint.altitude()));
                                else
                                    points.add(prevSegmentPoint);

                                // The next boundary is one interval above the current altitude
                                // when climbing or one below when descending, never past the
                                // item's end altitude.
                                double iNextTargetAltitude = bIsClimb ? Math.min((oT.floor(prevSegmentPoint.altitude() / terrainInterval) + 1) * terrainInterval, mEndAltitude) :
                                        Math.max((oT.ceil(prevSegmentPoint.altitude() / terrainInterval) - 1) * terrainInterval, mEndAltitude); //next terrain block
                                if (oT.eq(iNextTargetAltitude,mEndAltitude))  //All the square terrain blocks have been already added, stop
                                    break;
                                // The distance is simulated from the item's start to the target
                                // altitude, so dividing by the straight way's length gives the
                                // fraction along the whole item.
                                double iDistance = getAircraftModel(context).getSimulationEngine().deltaAltitude(startState, iNextTargetAltitude, null, tLegItem.getWind(this), null).distance;

                                prevSegmentPoint = new Coordinates3D(tWay.getIntermediateCoords(iDistance / tWay.getLength()), iNextTargetAltitude);
                            }
                        } else {
                            points.add(prevSegmentPoint);
                        }
                    }
                    startState = new AircraftState(endState);
                }
            }
            // Nothing to draw, e.g. when every covered leg has no items.
            if (points.isEmpty()) {
                oT.Logging.log(Log.DEBUG, "Route.toLine3Ds() generated empty points list from "+legs.size()+" with startWpIndex = "+startWpIndex+" and endWpIndex = "+endWpIndex+".");
                return null;
            }

            // The line ends at the end state of the last covered leg, replacing the last point if
            // it already lies at that position.
            SimulationEngine.SimState tSimState = legs.get(endWpIndex - 1).getStateEnd();
            if (oT.eq(points.get(points.size() - 1).lat(), tSimState.coords.lat()) && oT.eq(points.get(points.size() - 1).lng(), tSimState.coords.lng())) { //replace the last point if it already lies on the end coordinates
                points.set(points.size() - 1, new Coordinates3D(tSimState.coords, tSimState.altitude));
            } else
                points.add(new Coordinates3D(tSimState.coords, tSimState.altitude));

            // Consecutive points become lines and zero-length ones are dropped; the pre-increment
            // advances the counter inside the constructor call.
            List<Line3D> lines = new ArrayList<>(points.size() - 1);
            int iPointCounter = 0;
            while (iPointCounter < points.size() - 1) { //Skip segments without length
                Line3D tLine = new Line3D(points.get(iPointCounter), points.get(++iPointCounter), false);
                if (oT.gt(tLine.getLength(), 0))
                    lines.add(tLine);
            }
            return lines;
        });
    }

    /**
     * A climb waypoint is placed where two consecutive items of the same leg differ in type, e.g.
     * climb then cruise; changes across a leg boundary are not checked. Only waypoints reporting
     * isValid are kept.
     */
    public List<ClimbWaypoint> getAllCurrentClimbWaypoints() {
        return (List<ClimbWaypoint>) readWriteLock.readAction(() -> {
            List<ClimbWaypoint> climbWaypoints = new ArrayList<>();
            Leg.LegItem prevLegItemSnapshot;
            Leg.LegItem tLegItemSnapshot;
            for (Leg leg : legs) {
                for (int iItemIdx = 1; iItemIdx < leg.getLegItemCount(); iItemIdx++) {
                    prevLegItemSnapshot = leg.getLegItemByIndex(iItemIdx - 1);
                    tLegItemSnapshot = leg.getLegItemByIndex(iItemIdx);

                    if (prevLegItemSnapshot.type != tLegItemSnapshot.type) {
                        ClimbWaypoint waypoint = new ClimbWaypoint(leg, iItemIdx, prevLegItemSnapshot, tLegItemSnapshot);
                        if (waypoint.isValid())
                            climbWaypoints.add(waypoint);
                    }
                }
            }
            return climbWaypoints;
        });
    }

    /**
     * Returns the nearest climb waypoint within radius, the boundary included; resultDistance -1
     * means none found yet, and on equal distances the first one stays.
     */
    public @Nullable ClimbWaypoint getClosestClimbWaypointWithinRadius(Coordinates coords, double radius) {
        return (ClimbWaypoint) readWriteLock.readAction(() -> {
            if (legs.isEmpty())
                return null;

            ClimbWaypoint result = null;
            double resultDistance = -1;
            for (ClimbWaypoint climbWaypoint : getAllCurrentClimbWaypoints()) {
                double waypointDistance = oT.Geo.getDistance(coords, climbWaypoint);
                if (waypointDistance <= radius && (resultDistance < 0 || waypointDistance < resultDistance)) {
                    resultDistance = waypointDistance;
                    result = climbWaypoint;
                }
            }
            return result;
        });
    }

    /**
     * The same nearest-within-radius search over the legs' positions from getCoords(false); null
     * when none is close enough.
     */
    public Leg getClosestWaypointWithinRadius(Coordinates coords, double radius) {
        return (Leg)readWriteLock.readAction(() -> {
            Leg result = null;
            double resultDistance = -1;
            for (Leg leg : legs) {
                double waypointDistance = oT.Geo.getDistance(coords, leg.getCoords(false));

                if (waypointDistance <= radius && (resultDistance < 0 || waypointDistance < resultDistance)) {
                    resultDistance = waypointDistance;
                    result = leg;
                }
            }
            return result;
        });
    }

    /**
     * Only fetching the reference happens in the read action; callers then use the live list
     * outside it.
     */
    public List<Leg> getAllLegs() {
        //Always returns the actual List object. use other setter function for logged changes.
        return (List<Leg>) readWriteLock.readAction(() -> legs);
    }

    /**
     * Extras that do not depend on the leg are set before the read action, and the bearing only
     * when called from MainActivity. Returns null for an index past the end. The id extra names
     * the waypoint kind and its id; a user waypoint without a stored uid gets activeRoute plus the
     * leg index, and other kinds get tempMarkers.
     */
    @Nullable
    public Intent getIntentForLeg(Context context, int iLeg, boolean bShowNearby, boolean bCloseBtnOnly, boolean bOpenFuelTab) {
        Intent dialogIntent = new Intent(context.getApplicationContext(), WaypointDialogActivity.class);
        dialogIntent.putExtra("showNearby", bShowNearby);
        dialogIntent.putExtra("CloseBtnOnly", bCloseBtnOnly);
        dialogIntent.putExtra("FuelTab", bOpenFuelTab);
        dialogIntent.putExtra("listPosition", iLeg);

        if (context instanceof MainActivity)
            Tools.feedWaypointDialogIntentWithBearing(((MainActivity) context), dialogIntent);

        return (Intent)readWriteLock.readAction(() -> {
            Leg leg = getLeg(iLeg);
            if (leg == null)
                return null;

            dialogIntent.putExtra("lat", leg.getCoords(false).lat());
            dialogIntent.putExtra("lng", leg.getCoords(false).lng());

            switch (leg.getType()) {
                case airport:
                    dialogIntent.putExtra("id", "airport " + leg.getAirport().id);
                    break;
                case directToOrigin:
                    dialogIntent.putExtra("id", "directToOrigin");
                    break;
                case userWaypoint:
                    dialogIntent.putExtra("id", "userWaypoint " + (leg.getUserWaypoint().uid > 0 ? leg.getUserWaypoint().uid : "activeRoute" + iLeg));
                    break;
                case navaid:
                    dialogIntent.putExtra("id", "navaid " + leg.getNavaid().id);
                    break;
                case reportingPoint:
                    dialogIntent.putExtra("id", "reportingPoint " + leg.getReportingPoint().id);
                    break;
                default:
                    dialogIntent.putExtra("id", "tempMarkers");
            }
            return dialogIntent;
        });
    }

    /**
     * Runs as a synced read because it writes into the cache, creating the cache when missing.
     */
    public double getTotalDistance() {
        return (double)readWriteLock.syncedReadAction(() -> {
            double totalDistance = getRemainingDistance(0);
            if (generalInfoCache == null)
                generalInfoCache = new GeneralInfoCache();
            generalInfoCache.totalDistance = totalDistance;
            return totalDistance;
        });
    }

    //this can include a recalculation if necessary
    public double getTotalDistanceFromCache(Context context) {
        // No cache or a cached -1 means not computed; then pending load handling runs first, since
        // it can rebind waypoints and recompute legs, and the total is calculated and cached.
        final double iCachedDistance = (double) readWriteLock.readAction(() -> generalInfoCache != null ? generalInfoCache.totalDistance : -1);

        if (iCachedDistance >= 0)
            return iCachedDistance;

        handleJustLoadedRoute(context);
        return getTotalDistance();
    }


    /**
     * Sums leg distances from iFromWaypointIndex through the last leg, e.g. four legs from 1 add
     * legs 1, 2 and 3. Returns 0 for fewer than two legs or an index outside 0 to the leg count
     * minus 2.
     */
    public double getRemainingDistance(int iFromWaypointIndex) {
        return (double)readWriteLock.readAction(() -> {
            if (legs.size() < 2 || iFromWaypointIndex >= legs.size() - 1 || iFromWaypointIndex < 0)
                return 0.0;
            double mTotalDistance = 0.0;
            for (int iLegCounter = iFromWaypointIndex; iLegCounter < legs.size(); iLegCounter++)
                mTotalDistance += legs.get(iLegCounter).getTotalDistance();
            return mTotalDistance;
        });
    }

    /**
     * Same caching as getTotalDistance; a -1 from an invalid leg is stored, and
     * getTotalETEFromCache treats it as not computed and calculates again.
     */
    public long getTotalETE() {
        return (long)readWriteLock.syncedReadAction(() -> {
            long totalETE = getRemainingETE(0);
            if (generalInfoCache == null)
                generalInfoCache = new GeneralInfoCache();
            generalInfoCache.totalETE = totalETE;
            return totalETE;
        });
    }

    //this can include a recalculation if necessary
    public long getTotalETEFromCache(Context context) {
        // Same pattern as getTotalDistanceFromCache.
        final long iCachedETE = (long) readWriteLock.readAction(() -> generalInfoCache != null ? generalInfoCache.totalETE : -1);

        if (iCachedETE >= 0)
            return iCachedETE;

        handleJustLoadedRoute(context);
        return getTotalETE();
    }

    /**
     * Returns -1 as soon as any leg from the start index is invalid; otherwise the summed leg
     * times, rounded to a whole number.
     */
    public long getRemainingETE(int iFromWaypointIndex) {
        return (long)readWriteLock.readAction(() -> {
            if (legs.size() < 2 || iFromWaypointIndex >= legs.size() - 1 || iFromWaypointIndex < 0)
                return 0L;
            double mTotalTime = 0.0;
            for (int iLegCounter = iFromWaypointIndex; iLegCounter < legs.size(); iLegCounter++) {
                Leg tLeg = legs.get(iLegCounter);
                if (tLeg.isValid())
                    mTotalTime += tLeg.getTotalTime();
                else
                    return -1L;
            }
            return Math.round(mTotalTime);
        });
    }

    /**
     * 0 for fewer than two legs or an unpowered aircraft, -1 if any leg is invalid, otherwise the
     * fuel burned summed over all legs.
     */
    public double getTotalFuel(Context context) {
        return (double) readWriteLock.readAction(() -> {
            if (legs.size() < 2 || !getAircraftModel(context).isPowered())
                return 0.0;

            double dTotalFuel = 0.0;
            for (Leg tLeg : legs) {
                if (tLeg.isValid())
                    dTotalFuel += tLeg.getFuelBurned();
                else
                    return -1.0;
            }
            return dTotalFuel;
        });
    }

    /**
     * Routes under two legs and unpowered aircraft always pass; otherwise any leg ending with zero
     * or less fuel fails the check.
     */
    public boolean isMaxFuelOK(Context context) {
        return (boolean) readWriteLock.readAction(() -> {
            if (legs.size() < 2 || !getAircraftModel(context).isPowered())
                return true;
            for (Leg leg : legs) {
                if (leg.getFuelAtEnd() <= 0.0) return false;
            }
            return true;
        });
    }

    /**
     * Shows the insufficient-fuel alert once per shortage: the flag blocks repeats while fuel
     * stays short and is reset as soon as fuel is sufficient, so a later shortage alerts again.
     */
    public void checkMaxFuelWithWarning(final Context context) {
        if (!isMaxFuelOK(context)) {
            if (!bFuelExceededWarningShown) {
                oT.Alert.OkOnly(context, co.melvetro.ot.R.string.warning, R.string.alert_route_not_sufficient_fuel);
                bFuelExceededWarningShown = true;
            }
        } else {
            bFuelExceededWarningShown = false;
        }
    }


    //-1 when the leg is not in the route
    public int getFirstIndexLegInRoute(Leg searchLeg) {
        // Matches with equals rather than identity and returns the first matching position.
        return (int) readWriteLock.readAction(() -> {
            boolean found = false;
            int legIdx = 0;
            for (; legIdx < getLegCount(); legIdx++) {
                Leg leg = legs.get(legIdx);
                //getType and comparison of the type first helps the performance
                if (leg.getType() == searchLeg.getType()) {
                    found = leg.equals(searchLeg);
                    if (found)
                        break;
                }
            }
            return !found ? -1 : legIdx;
        });
    }

    /**
     * Sets each leg's id to its list position and numbers plain waypoint legs among themselves,
     * others getting -1; e.g. airport, waypoint, navaid, waypoint give -1, 0, -1, 1. Needed after
     * every insert, move or removal because neighbour lookups use leg ids.
     */
    private void updateRouteSameWaypointIndexAndIds() {
        readWriteLock.writeAction(() -> {
            int iSearchIndex = 0;
            for (int iLegIndex = 0; iLegIndex < legs.size(); iLegIndex++) {
                legs.get(iLegIndex).id = iLegIndex;
                if (legs.get(iLegIndex).getType() == Data.eWaypointTypes.waypoint)
                    legs.get(iLegIndex).listSameWaypointIndex = iSearchIndex++;
                else
                    legs.get(iLegIndex).listSameWaypointIndex = -1;
            }
        });
    }

    /**
     * An empty route counts as fully downloaded.
     */
    public boolean areAllAIPTilesDownloaded(Context context) {
        return (boolean)readWriteLock.readAction(() -> {
            if (getLegCount() == 0)
                return true;

            for (Leg leg : getAllLegs()) {
                if (!Data.aip.isTileDownloaded(context, leg.getCoords()))
                    return false;
            }
            return true;
        });
    }

    /**
     * Returns false and changes nothing while any leg's AIP tile is missing. Otherwise each
     * airport, navaid and reporting-point leg is rebound to the nearest object of its kind within
     * 5000.0 of its stored position, or becomes a plain coordinate waypoint when none is found;
     * other types stay as they are. Returns true for an empty route as well.
     */
    private boolean updateLegsWithAIP(Context context) {
        if (!areAllAIPTilesDownloaded(context))
            return false;

        if (getLegCount() > 0) {
            readWriteLock.writeAction(() -> {
                for (int iLegIndex = 0; iLegIndex < legs.size(); iLegIndex++) {
                    Coordinates coords = legs.get(iLegIndex).getCoords();
                    switch (legs.get(iLegIndex).getType()) {
                        case airport:
                            Airport airport = Data.aip.getClosestAirportWithinRadius(context, coords, 5000.0, null);
                            if (airport != null)
                                legs.get(iLegIndex).setAirport(airport);
                            else {
                                changeTypeOfWaypoint2BasicWaypoint(iLegIndex);
                            }
                            break;
                        case navaid:
                            Navaid navaid = Data.aip.getClosestNavaidWithinRadius(context, coords, 5000.0, null);
                            if (navaid != null)
                                legs.get(iLegIndex).setNavaid(navaid);
                            else
                                changeTypeOfWaypoint2BasicWaypoint(iLegIndex);
                            break;
                        case reportingPoint:
                            ReportingPoint reportingPoint = Data.aip.getClosestReportingPointWithinRadius(context, coords, 5000.0, null);
                            if (reportingPoint != null)
                                legs.get(iLegIndex).setReportingPoint(reportingPoint);
                            else
                                changeTypeOfWaypoint2BasicWaypoint(iLegIndex);
                            break;
                    }
                }
            });
        }
        return true;
    }

    /**
     * Keeps the leg's position but drops its object; clearing Fuel_Leaving ends any stopover
     * status.
     */
    private void changeTypeOfWaypoint2BasicWaypoint(int iLegIndex) {
        readWriteLock.writeAction(() -> {
            Coordinates coords = legs.get(iLegIndex).getCoords();
            legs.get(iLegIndex).setWaypoint(new Leg.CoordsWaypoint(coords, false));
            legs.get(iLegIndex).Fuel_Leaving = null;
        });
    }

    /**
     * Only a stored user waypoint (uid above 0) is matched, and every leg using it is updated.
     * Recomputation starts at the lowest index removeRequiredAltitudes returns across the matches;
     * iFirstReqChangeIdx starts past the end so the first match always lowers it. Returns whether
     * any leg matched.
     */
    public boolean updateUserWaypoint(Context context, UserWaypoint userWaypoint) {
        return (boolean)readWriteLock.writeAction(() -> {
            if (userWaypoint.uid <= 0 || legs.isEmpty())
                return false;

            boolean bWaypointFound = false;
            int iFirstReqChangeIdx = legs.size() + 1; //Even if more than one waypoint, the first leg will already redo the requierments of future wpts.
            for (Leg tLeg : legs) {
                if (tLeg.getType() == Data.eWaypointTypes.userWaypoint) {
                    if (tLeg.getUserWaypoint().uid == userWaypoint.uid) {
                        tLeg.setUserWaypoint(userWaypoint);
                        iFirstReqChangeIdx = Math.min(removeRequiredAltitudes(tLeg.id), iFirstReqChangeIdx);
                        bWaypointFound = true;
                    }
                }
            }
            if (bWaypointFound)
                updateLegAndFollowing(context, iFirstReqChangeIdx);

            return bWaypointFound;
        });
    }

    /**
     * Marks matching legs' user waypoints as unstored by setting uid to -1; legs are not
     * recomputed and the route is not marked changed.
     */
    public boolean removedUserWaypointFromDatabase(long uid) {
        return (boolean)readWriteLock.writeAction(() -> {
            if (uid <= 0 || legs.isEmpty()) return false;

            boolean bWaypointFound = false;
            for (Leg tLeg : legs) {
                if (tLeg.getType() == Data.eWaypointTypes.userWaypoint) {
                    if (tLeg.getUserWaypoint().uid == uid) {
                        tLeg.getUserWaypoint().uid = -1;
                        bWaypointFound = true;
                    }
                }
            }
            return bWaypointFound;
        });
    }

    /**
     * Builds the reversed legs in a temporary route that copies this route's settings but no legs,
     * adding points from last to first so each addition recomputes as usual. A direct-to-origin
     * point is rewrapped as a plain coordinate waypoint so it no longer counts as
     * direct-to-origin. The leg list and the fuel warning flag are then taken over and the cache
     * cleared.
     */
    public void reverse(Context context) {
        readWriteLock.writeAction(() -> {
            Route newRoute = new Route(this, false);
            for (int iLegIdx = this.getLegCount() - 1; iLegIdx >= 0; iLegIdx--) {
                ICoordinates coords =  this.getLeg(iLegIdx).getPointData();
                if (this.getLeg(iLegIdx).getType() == Data.eWaypointTypes.directToOrigin)
                    coords = new Leg.CoordsWaypoint((Coordinates)coords, false);
                newRoute.addLeg(context, coords);
            }

            this.legs = newRoute.legs;
            this.generalInfoCache = null;
            this.bFuelExceededWarningShown = newRoute.bFuelExceededWarningShown;
            bHasBeenChanged = true;
        });
        fireListeners(onRouteListener -> onRouteListener.onLegsUpdated(this));
    }

    /**
     * Null for an empty route. The extremes start inverted so the first leg sets them, and the box
     * is widened by 0.1 on each side, passed as max lat, min lat, min lng and max lng.
     */
    public @Nullable BoundingBox getBoundingBox() {
        return (BoundingBox) readWriteLock.readAction(() -> {
            if (this.legs.isEmpty())
                return null;
            double minLat = 90;
            double maxLat = -90;
            double minLng = 180;
            double maxLng = -180;
            for (Leg leg : this.legs) {
                maxLat = Math.max(maxLat, leg.getCoords().lat());
                minLat = Math.min(minLat, leg.getCoords().lat());
                minLng = Math.min(minLng, leg.getCoords().lng());
                maxLng = Math.max(maxLng, leg.getCoords().lng());
            }
            return new BoundingBox(maxLat + 0.1, minLat - 0.1, minLng - 0.1, maxLng + 0.1);
        });
    }

    /**
     * Wraps an aircraft id with a lazily loaded model. The model is transient and the copy
     * constructor copies only the id, so each copy reads the database again on first use.
     */
    private static class AircraftModelHolder {
        private transient AircraftModel aircraftModel;

        public final long aircraftModelId;
        public AircraftModelHolder(long aircraftModelId) {
            this.aircraftModelId = aircraftModelId;
        }

        public AircraftModelHolder(AircraftModelHolder other) {
            this.aircraftModelId = other.aircraftModelId;
        }

        /**
         * Compares the id and the loaded model, so two holders with the same id are unequal while
         * only one of them has loaded its model.
         */
        @Override
        public synchronized boolean equals(@Nullable Object o) {
            if (!(o instanceof AircraftModelHolder))
                return false;

            AircraftModelHolder holder = (AircraftModelHolder) o;
            return this.aircraftModelId == holder.aircraftModelId &&
                    Objects.equals(this.aircraftModel, holder.aircraftModel);
        }

        @Override
        public synchronized int hashCode() {
            return Objects.hash(
                    aircraftModelId,
                    aircraftModel
            );
        }

        /**
         * The loader reads the aircraft row by id and keeps its data; when there is no row the
         * field stays null.
         */
        @Nullable
        public AircraftModel getAircraftModel(Context context) {
            return (AircraftModel) oT.lazyGetter(this,
                () -> aircraftModel,
                () -> {
                    dbAircraftModel dbAircraft = DataTools.getDB(context).aircraftModelDao().getById(aircraftModelId);
                    if (dbAircraft != null)
                        aircraftModel = dbAircraft.data;
                }
            );
        }

        /**
         * Makes the next getAircraftModel call read from the database again.
         */
        public synchronized void unload() {
            aircraftModel = null;
        }
    }

    /**
     * -1 in either field means not computed.
     */
    public static class GeneralInfoCache {
        public double totalDistance = -1;
        public long totalETE = -1;

        GeneralInfoCache() { }

        GeneralInfoCache(GeneralInfoCache src) {
            this.totalDistance = src.totalDistance;
            this.totalETE = src.totalETE;
        }

        /**
         * Double.compare makes the distance comparison exact, NaN included.
         */
        @Override
        public boolean equals(@Nullable Object o) {
            if (!(o instanceof GeneralInfoCache))
                return false;

            GeneralInfoCache generalInfoCache = (GeneralInfoCache) o;
            return Double.compare(this.totalDistance, generalInfoCache.totalDistance) == 0 &&
                    this.totalETE == generalInfoCache.totalETE;
        }

        @Override
        public int hashCode() {
            return Objects.hash(totalDistance, totalETE);
        }
    }
}
