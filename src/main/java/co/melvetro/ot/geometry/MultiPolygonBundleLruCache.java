/*
 * Adapts a JSON-backed LRU cache to bundles by passing the writer and reader to the bundle's own
 * serialize and deserialize methods, so cached bundles return with their parent-child links
 * restored and marked valid.
 */
package co.melvetro.ot.geometry;

import co.melvetro.ot.utilities.cache.JsonLruCache;

import java.io.Reader;
import java.io.Writer;

/**
 * Json LRU cache storing MultiPolygonBundle values, serialized and deserialized through the bundle's own JSON methods.
 */
public abstract class MultiPolygonBundleLruCache<TKey> extends JsonLruCache<TKey,MultiPolygonBundle> {


    public MultiPolygonBundleLruCache(Class<TKey> kc, String filename, long maxSizeQ, int version) {
        super(kc, MultiPolygonBundle.class,filename, maxSizeQ, version);

    }

    @Override
    protected void serializeData(Writer writer, MultiPolygonBundle value) throws Exception {
       value.serialize(writer);
    }
    @Override
    protected MultiPolygonBundle deserializeData(Reader reader) throws Exception {
        return MultiPolygonBundle.deserialize(reader);
    }
}
