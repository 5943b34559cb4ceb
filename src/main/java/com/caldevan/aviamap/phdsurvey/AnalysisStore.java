/*
 * Keeps route analyses in a single process-wide cache persisted as JSON under phd/analysis/, keyed
 * by participation id and route name. get and put derive the key the same way. A route that fails
 * validation is filed under a shared template id instead of the participation id, so invalid
 * routes with the same name map to one entry across participations.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;

import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.cache.JsonLruCache;

import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.verify.Analysis;

import java.io.Reader;
import java.io.Writer;
import java.util.Objects;

public class AnalysisStore
{
    /**
     * Identity of a stored analysis. equals and hashCode both use id and routeName, so a null name
     * is allowed and matches only another null name.
     */
    public static class Key {
        /**
         * Used in place of the participation id whenever Analysis.isRouteValid rejects the route.
         */
        public static final long ID_TEMPLATE_ROUTE = -100;
        public long id;
        public String routeName;

        public Key(long id, String routeName) {
            this.id = id;
            this.routeName = routeName;
        }

        @Override
        public boolean equals(Object vo) {
            if (this == vo) return true;
            if (!(vo instanceof Key)) return false;
            Key that = (Key) vo;
            return this.id == that.id && Objects.equals(this.routeName, that.routeName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, routeName);
        }
    }

    private final JsonLruCache<Key, Analysis> lruCache;

    private static volatile AnalysisStore instance;
    /**
     * Double-checked locking: the volatile field makes the fully built store visible to threads
     * that skip the synchronized block.
     */
    public static AnalysisStore getInstance() {
        if (instance != null) return instance;

        synchronized (AnalysisStore.class) {
            if (instance == null) {
                instance = new AnalysisStore();
            }
            return instance;
        }
    }

    private AnalysisStore() {
        long _100MB = 100L*1024L*1024L;
        lruCache = new JsonLruCache<>(Key.class, Analysis.class, "phd/analysis/", _100MB,1000) {
            // Every entry weighs 1, so a size-based limit counts entries, not bytes.
            @Override protected int sizeOfCachedItem(Key key, Analysis analysis) { return 1; }
            // Returns null instead of computing an analysis, so this method never fills a miss.
            @Override protected Analysis create(Context context, Key key) { return null; }

            @Override
            protected void serializeData(Writer writer, Analysis item) throws Exception {
                item.serialize(writer);
            }
            @Override
            protected Analysis deserializeData(Reader reader) throws Exception {
                return Analysis.deserialize(reader);
            }

            // A stored key is recovered by parsing the file name as JSON into a Key.
            @Override protected Key deserializeKey(String fileName) { return oT.Json.fromJson(fileName, Key.class); }
        };
    }
    public void clear(Context context) {
        lruCache.evictAll(context);
    }

    //region analysis storage and loading
    public Analysis get(Context context, long routeParticipationId, Route route) {
        // Example: participation 42 with a valid route named A gives key (42, A); if the route is
        // invalid, the key becomes (-100, A).
        long id = Analysis.isRouteValid(context, route)?routeParticipationId:Key.ID_TEMPLATE_ROUTE;
        return lruCache.get(context, new Key(id,route.getName(context)));
    }
    public void put(Context context,long routeParticipationId, Route route, Analysis a) {
        long id = Analysis.isRouteValid(context, route)?routeParticipationId:Key.ID_TEMPLATE_ROUTE;
        lruCache.putToDisk(context,new Key(id,route.getName(context)),a);
    }
    //endregion
}
