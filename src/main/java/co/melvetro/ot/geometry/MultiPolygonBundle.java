/*
 * Holds polygons grouped by height level and links each polygon as a child of the smallest
 * containing polygon on its own or an adjacent level. Polygons enter through add or the converting
 * constructor; updateTree then searches parents and marks the bundle valid, and add clears that
 * flag again. serialize writes each polygon once under a numeric id, plus a per-level map of child
 * ids. deserialize rebuilds the same objects and links from that map without searching, so a child
 * shared between levels stays one object.
 */
package co.melvetro.ot.geometry;

import android.util.Pair;

import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.json.JsonParser;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.IntegerList;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class MultiPolygonBundle extends BasePolygonBundle<MultiPolygon>{
    /**
     * Tells whether the parent-child links match the current levels; volatile, so a value set by
     * one thread is seen by readers on others.
     */
    private volatile boolean valid=false;

    /**
     * Walks each level's polygons from last to first, so with no modifier the level comes out in
     * reverse order; a modifier may turn one polygon into zero or several, each wrapped
     * separately.
     */
    public <T extends Polygon> MultiPolygonBundle(BasePolygonBundle<T> data, TransformPolygon<T> modifier){
        for(Pair<Float,List<T>> pairT: data.getPairs()) {
            ArrayList<MultiPolygon> collMp = new ArrayList<>(pairT.second.size());
            for(int i = pairT.second.size()-1; i >=0; i--){
                T p=pairT.second.get(i);
                if(modifier!=null)
                    modifier.apply(pairT.first,p).forEach(m->collMp.add(new MultiPolygon(m)));
                else collMp.add(new MultiPolygon(p));
            }
            collMp.trimToSize();
            add(pairT.first, collMp);
        }
        // Runs once after all levels exist, because a level's parents can sit on the level above
        // or below.
        updateTree();
    }
    public MultiPolygonBundle() {
        super();
    }
    @Override
    public int sizeOf() {
        return super.sizeOf()+1;
    }


    /** Adds a new level of Polygons
     * @param z       Height of the level
     * @param polygons      List of Polygons
     * */
    @Override
    public void add(float z, List<MultiPolygon> polygons) {
        super.add(z, polygons);
        // New polygons have no parent links yet, so isValid stays false until updateTree runs.
        valid=false;
    }
    public boolean isValid(){
        return this.valid;
    }
    void setValid(){
        this.valid=true;
    }

    public interface ModifyPolygon{
        void apply(MultiPolygon m);
    }
    public interface TransformPolygon<T extends Polygon>{
        List<T> apply(float level, T p);
    }

    /**
     * Allows batch processing on multiple polygons in parallel (all levels, but non-parallel between levels)
     * @param modifier
     */
    public void modifyAll(ModifyPolygon modifier){
        // Levels run one after another while polygons within a level run in parallel, so modifier
        // must tolerate concurrent calls on different polygons; the valid flag is left unchanged.
        for(int i=0;i<data.size();i++) {
            data.get(i).second.parallelStream().forEach(modifier::apply);
        }
    }

    /** Updates the geometry tree to indicate which polygon is in which (hole polygons are put within the outer polygons).
     *  If any changes are done in the polygons, this method has to be called to make sure the tree is updated.*/
    public void updateTree(){
        for(int i=0;i<data.size();i++) {
            final int layerIndex =i;
            // forEach on a parallel stream returns only after every polygon of the level is
            // handled, so the flag below is set once all levels are done.
            data.get(i).second.parallelStream().forEach(m -> searchMultiPolygonParent(m, layerIndex, this.data));
        }
        this.valid=true;
    }
    /** Searches the parent of a polygon among the polygons of the same and the neighbouring layers
     * and registers the polygon as child of the containing polygon with the smallest area.
     * @param possibleChild The possible child to be assigned to a parent
     * @param currentLayer      The current layer of MultiPolygons
     * @param polygonsCollection     The whole collection of MultiPolygon as a list of layers
     */
    private void searchMultiPolygonParent(MultiPolygon possibleChild, int currentLayer, List<Pair<Float,List<MultiPolygon>>> polygonsCollection){
        int searchLayerInit;
        int searchLayerEnd;
        boolean possibleChildIsClockwise = possibleChild.getDirection() == LineStringType.ePolygonDirections.clockwise;
        searchLayerInit=currentLayer;
        // Clockwise polygons search the level below and their own; counterclockwise ones search
        // their own and the level above. On level 0 a clockwise polygon gets max(0,-1)=0, and on
        // the top level a counterclockwise one stays on its own level.
        if(possibleChildIsClockwise) searchLayerInit=Math.max(0,currentLayer-1);
        searchLayerEnd=possibleChildIsClockwise?currentLayer:Math.min(polygonsCollection.size()-1, currentLayer+1);
        // Starting at infinity lets the first containing candidate win; later ones replace it only
        // with a strictly smaller area, so ties keep the earlier one.
        double bestArea=Double.POSITIVE_INFINITY;
        MultiPolygon bestMultiPolygon = null;

        //The containing polygon with the smallest area is set as parent.
        for(int l=searchLayerInit;l<=searchLayerEnd;l++){
            // A same-level candidate must have the opposite direction, which also stops a polygon
            // from matching itself; an adjacent-level candidate must share its direction.
            for( MultiPolygon gwec:polygonsCollection.get(l).second){
                //Condition to determine which MultiPolygon is a relevant "parent" to another MultiPolygon
                if((possibleChildIsClockwise && (
                        (l==currentLayer-1 && gwec.getDirection() == LineStringType.ePolygonDirections.clockwise)
                                || (l==currentLayer && gwec.getDirection() == LineStringType.ePolygonDirections.counterclockwise)))
                   || (!possibleChildIsClockwise && (
                        (l==currentLayer && gwec.getDirection() == LineStringType.ePolygonDirections.clockwise)
                                || (l==currentLayer+1 && gwec.getDirection() == LineStringType.ePolygonDirections.counterclockwise))))
                    if(gwec.isInsideContour(possibleChild))
                        if(bestMultiPolygon==null || gwec.getArea()<bestArea){
                            bestMultiPolygon=gwec;
                            bestArea=gwec.getArea();
                        }
            }
        }
        if(bestMultiPolygon!=null)
            bestMultiPolygon.addChild(possibleChild);
    }


    public String serialize() throws Exception {
        StringWriter w = new StringWriter();
        serialize(w);
        return w.toString();
    }

    public static MultiPolygonBundle deserialize(String s) throws Exception {
        return deserialize(new StringReader(s));
    }
    /**
     * Output has two fields: "polygons", mapping each id to a polygon, and "tree", a list pairing
     * each level height with a map from level polygon id to child ids.
     */
    public void serialize(Writer writer) throws IOException {
        JsonGenerator w = oT.Json.getGenerator(writer);
        w.writeStartObject();
        // Polygons are keyed by identity, so equal polygons on two levels (a parent and its child)
        // keep apart.
        HashMap<Integer, MultiPolygon> polygons = new HashMap<>();
        IdentityHashMap<MultiPolygon, Integer> ids = new IdentityHashMap<>();
        // Children are collected too, so polygons that appear only as children are still written.
        for(int l=0;l<this.getLevelCount();l++)
            for(MultiPolygon mp:this.getPolygons(l)){
                polygons.put(idOf(ids, mp),mp);
                for(MultiPolygon i:mp.getChildren())
                    polygons.put(idOf(ids, i),i);
            }
        w.writeObjectField("polygons", polygons);

        // Reuses the same ids map, so each child carries the id it got in the first pass;
        // deserialize expects each entry as an object with fields first and second.
        List<Pair<Float, HashMap<Integer, Integer[]>>> tree = new ArrayList<>();
        for(int l=0;l<this.getLevelCount();l++) {
            HashMap<Integer, Integer[]> cLevel = new HashMap<>();
            for(MultiPolygon mp:this.getPolygons(l)){
                List<MultiPolygon> children = mp.getChildren();
                Integer[] i = new Integer[children.size()];
                for (int j = 0; j < children.size(); j++) {
                    i[j] = idOf(ids, children.get(j));
                }
                cLevel.put(idOf(ids, mp), i);
            }
            tree.add(new Pair(this.getLevel(l), cLevel));
        }
        w.writeObjectField("tree",tree);
        w.writeEndObject();
        w.close();
    }

    /**
     * The next id is the current map size, so ids run 0,1,2 in order of first request: a first
     * level polygon with two children gets 0, the children 1 and 2, the next level polygon 3.
     */
    private static int idOf(IdentityHashMap<MultiPolygon, Integer> ids, MultiPolygon mp){
        Integer id = ids.get(mp);
        if(id == null){
            id = ids.size();
            ids.put(mp, id);
        }
        return id;
    }

    /**
     * Both fields are parsed into maps before any linking, so their order in the input does not
     * matter; unknown fields are skipped.
     */
    public static MultiPolygonBundle deserialize(Reader reader) throws Exception{
        JsonParser r = oT.Json.getParser(reader);
        long startTime = System.nanoTime();
        HashMap<Integer, MultiPolygon> polygons = new HashMap<>();
        List<Pair<Float, HashMap<Integer, Integer[]>>> tree = new ArrayList<>();
        r.nextBeginObject();
        while (r.hasNextField()) {
            switch (r.currentName()) {
                case "polygons" -> {
                    r.nextBeginObject();
                    while (r.hasNextField()) {
                        // JSON field names are text, so ids are converted back to integers.
                        Integer key = oT.cInt(r.currentName());
                        r.nextBeginObject();
                        Coordinates[] points = null;
                        while (r.hasNextField()) {
                            if (r.currentName().equals("points")) {
                                points = r.nextValueAs(Coordinates[].class);
                            } else {
                                r.skipChildren();
                            }
                        }
                        r.endObject();
                        // An entry without points is dropped, and a level entry naming its id
                        // throws below.
                        if(points!=null)
                            polygons.put(key, new MultiPolygon(Arrays.asList(points)));
                    }
                }
                case "tree" -> {
                    r.nextBeginArray();
                    while (r.hasNextArrayElement()) {
                        Float first= null;
                        HashMap<Integer, Integer[]>  second= null;
                        r.beginObject();
                        while (r.hasNextField()) {
                            switch (r.currentName()) {
                                case "first" -> {
                                    first = r.nextFloatValue();
                                }
                                case "second" -> {
                                    second = new HashMap<>();
                                    r.nextBeginObject();
                                    while (r.hasNextField()) {
                                        Integer key = oT.cInt(r.currentName());
                                        List<Integer> ints = r.nextValueAs(IntegerList.class);
                                        second.put(key, ints.toArray(new Integer[0]));
                                    }
                                    r.endObject();
                                }
                                default -> {
                                    r.skipChildren();
                                }
                            }
                        }
                        r.endObject();
                        // Entries missing the height or the child map are skipped, losing that
                        // level.
                        if(first !=null && second!=null)
                            tree.add(new Pair(first, second));
                    }
                    r.endArray();
                }
                default -> {
                    r.skipChildren();
                }
            }
        }
        r.endObject();
        r.close();

        final long tDes = System.nanoTime();
        MultiPolygonBundle collPoly = new MultiPolygonBundle();
        // Each id resolves to the single object parsed for it, so a polygon that is both a level
        // polygon and a child becomes one shared object; order within a level follows HashMap
        // iteration.
        for(Pair<Float, HashMap<Integer, Integer[]>> pair:tree){
            ArrayList<MultiPolygon> collMp = new ArrayList<>();
            for (Map.Entry<Integer, Integer[]> kv : pair.second.entrySet()) {
                MultiPolygon mp = polygons.get(kv.getKey());
                if (mp == null) throw new Exception("Polygon Id invalid.");
                for (Integer i : kv.getValue())
                    mp.addChild(polygons.get(i));
                collMp.add(mp);
            }
            collMp.trimToSize();
            collPoly.add(pair.first, collMp);
        }
        // Links come straight from the stored tree, so the bundle is marked valid without
        // updateTree.
        collPoly.setValid();
        final long tTree = System.nanoTime();
        // If either phase exceeds five seconds, a TimeoutException is recorded, but the bundle is
        // still returned.
        if((tDes-startTime)>5_000_000_000L||(tTree-tDes)>5_000_000_000L)//5 seconds
            oT.Logging.recordException(new TimeoutException("MultipolygonBundleLruCache took " + oT.DateTime.formatNanoSeconds(tDes - startTime) + " for deserialization and " + oT.DateTime.formatNanoSeconds(tTree-tDes) + " to build the tree."));
        return collPoly;
    }

}
