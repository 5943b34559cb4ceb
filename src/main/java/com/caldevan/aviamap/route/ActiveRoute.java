/*
 * Holds the one route the app treats as active, saved to routes/activeRoute.json, and passes each
 * registered route listener on to whichever route is current. getInstance builds the holder once,
 * loading the saved route only when some map tile has been downloaded and otherwise falling back
 * to an empty Route. Replacing the route through setRoute or reset saves it, re-attaches all
 * listeners to the new route and then tells them the legs changed.
 */
package com.caldevan.aviamap.route;

import android.content.Context;

import co.melvetro.ot.json.JsonFilter;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.ListenerAware;

import com.caldevan.aviamap.util.Data;

public class ActiveRoute extends ListenerAware<Route.OnRouteListener>
{
    private Route route = null;

    private static ActiveRoute instance = null;
    public static ActiveRoute getInstance(Context context)
    {
        // The factory stores its result in instance, so later calls get the same holder.
        return oT.lazyGetter(ActiveRoute.class, () -> instance, () -> {
            ActiveRoute result = new ActiveRoute();
            if(Data.aip.isAnyTileDownloaded(context))
            {
                result.route = oT.Json.fromJsonFile(context, "routes/activeRoute.json", Route.class, JsonFilter.IncludeIgnored);
                if(result.route != null)
                {
                    // A loaded route gets an aircraft model and recomputed legs before anyone
                    // reads it.
                    result.route.ensureAircraftModel(context);
                    result.route.updateAllLegs(context);
                }
            }
            if(result.route == null) result.route = new Route(context);
            // Copies listeners already registered on the holder onto the route it now holds.
            result.assingListeners();
            instance = result;
        });
    }
    public static Route get(Context context)
    {
        return ActiveRoute.getInstance(context).getRoute();
    }
    public synchronized Route getRoute(){ return route; }
    public synchronized void setRoute(Context context, Route route)
    {
        this.route = route;
        save(context);
        assingListeners();
        // Listeners hear of the new route only after it is saved and they are attached to it.
        fireListeners(this, listener -> listener.onLegsUpdated(route));
    }

    public synchronized void save(Context context)
    {
        oT.Json.toJsonFile(context, "routes/activeRoute.json", route, JsonFilter.IncludeIgnored);
    }
    public synchronized void reset(Context context)
    {
        route = new Route(context);
        save(context);
        assingListeners();
        fireListeners(this, listener -> listener.onLegsUpdated(route));
    }

    /**
     * Locks the listener list as well while iterating it.
     */
    private synchronized void assingListeners()
    {
        synchronized(listeners)
        {
            for (Route.OnRouteListener listener : listeners)
                route.addListener(listener);
        }
    }
    /**
     * Registers on the holder, so the listener is carried over when the route is swapped, and on
     * the current route, so it hears events now; the holder's result is returned.
     */
    @Override
    public synchronized boolean addListener (Route.OnRouteListener listener)
    {
        boolean result = super.addListener(listener);
        route.addListener(listener);
        return result;
    }

    @Override
    public synchronized void removeListener (Route.OnRouteListener listener)
    {
        super.removeListener(listener);
        route.removeListener(listener);
    }

}
