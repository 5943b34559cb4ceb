/*
 * Plain holder for a route folder's name and the ids of the routes in it, which start as an empty
 * list.
 */
package com.caldevan.aviamap.route.manager;

import java.util.ArrayList;
import java.util.List;

public class RouteFolder {
    public String name;
    public List<Long> routeIds;
    public RouteFolder(String name) {
        this.name = name;
        routeIds = new ArrayList<>();
    }
}
