/*
 * Provides one shared Jackson setup for turning objects into JSON and back, from strings, files,
 * readers and writers. One mapper is built lazily together with a reader and a writer for each
 * JsonFilter, and every getter goes through the ReadWriteActionLock so that concurrent callers see
 * a finished setup. The higher-level helpers pick a reader or writer by filter, where null means
 * JsonFilter.Default. They swallow failures and return null, an empty string or an empty list, so
 * callers must treat those values as "nothing could be read or written".
 */
package co.melvetro.ot.json;

import android.content.Context;
import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class clsJson {
    /**
     * Guards jsonMapper and both maps: lookups run as read actions, and building the setup runs as
     * a write action.
     */
    private final ReadWriteActionLock rwl = new ReadWriteActionLock();
    /**
     * Stays null until the first getter triggers init(), which also fills the reader and writer
     * maps.
     */
    private JsonMapper jsonMapper = null;
    /**
     * Keyed by JsonFilter; init() fills exactly the Default and IncludeIgnored entries, so other
     * keys find nothing even after initialization.
     */
    private final Map<JsonFilter, ObjectReader> readers = new HashMap<>();
    private final Map<JsonFilter, ObjectWriter> writers = new HashMap<>();

    private void init(){
        rwl.writeAction(() -> {
            // Properties come from fields of any visibility, while getters and setters are
            // ignored. Unknown JSON properties are skipped, names match without regard to case,
            // nulls are left out when writing, and dates are written as text rather than numbers.
            // NaN and Infinity are accepted when reading and written as bare tokens rather than
            // strings.
            jsonMapper = JsonMapper.builder()
                    .configure(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION, true)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
                    .configure(MapperFeature.DEFAULT_VIEW_INCLUSION, true)
                    .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
                    .configure(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS, true)
                    .configure(JsonWriteFeature.WRITE_NAN_AS_STRINGS, false)
                    .serializationInclusion(JsonInclude.Include.NON_NULL)
                    .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                    .visibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                    .visibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
                    .visibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
                    .addModules( new UtcDateModule(),
                            new ShortDate.ShortDateSerializationModule(),
                            new InterfaceSerializationModule(),
                            new NoConstructorDeserializationModule())
                    .addHandler(new ShortDate.ShortDateProblemHandler())
                    .addHandler(new UtcDateModule.UtcDateProblemHandler())
                    .build();

            // Default reads and writes the Expose view and IncludeIgnored the Ignore view. Because
            // DEFAULT_VIEW_INCLUSION is on, properties without any view annotation are included
            // under both filters.
            readers.put(JsonFilter.Default, jsonMapper.readerWithView(JsonFilter.Expose.class));
            readers.put(JsonFilter.IncludeIgnored, jsonMapper.readerWithView(JsonFilter.Ignore.class));
            writers.put(JsonFilter.Default, jsonMapper.writerWithView(JsonFilter.Expose.class));
            writers.put(JsonFilter.IncludeIgnored, jsonMapper.writerWithView(JsonFilter.Ignore.class));
        });
    }

    /**
     * Tries a cheap read-locked lookup first and builds the setup under the write lock only while
     * the mapper is still null.
     */
    public JsonMapper getObjectMapper(){
        var result = rwl.readAction(()->jsonMapper);
        if(result != null) return  result;
       return rwl.writeAction(()->{
           init();
           return jsonMapper;
       });
    }

    public ObjectReader getReader(JsonFilter filter){
        // A null filter falls back to Default; filter2 is a final copy so the lambdas can capture
        // it.
        filter = oT.valOrDef(filter, JsonFilter.Default);
        final JsonFilter filter2 = filter;
        var result = rwl.readAction(()->readers.get(filter2));
        if(result != null) return  result;
        return rwl.writeAction(()->{
            init();
            return readers.get(filter2);
        });
    }


    public ObjectReader getReader(){
        return getReader(null);
    }

    /**
     * Wraps Jackson's stream parser in the package's JsonParser, configured with the reader for
     * the given filter.
     */
    public JsonParser getParser(Reader jsonReader, JsonFilter filter) throws IOException {
        return new JsonParser(getReader(filter).createParser(jsonReader));
    }

    public JsonParser getParser(Reader jsonReader) throws IOException {
        return getParser(jsonReader, null);
    }

    public  ObjectWriter getWriter(JsonFilter filter){
        filter = oT.valOrDef(filter, JsonFilter.Default);
        final JsonFilter filter2 = filter;
        var result = rwl.readAction(()->writers.get(filter2));
        if(result != null) return  result;
        return rwl.writeAction(()->{
            init();
            return writers.get(filter2);
        });
    }

    public ObjectWriter getWriter(){
        return getWriter(null);
    }

    public JsonGenerator getGenerator(Writer jsonWriter, JsonFilter filter) throws IOException {
        return getWriter(filter).createGenerator(jsonWriter);
    }

    public JsonGenerator getGenerator(Writer jsonWriter) throws IOException {
        return getGenerator(jsonWriter, null);
    }

    public <T> T fromJson(String json, Class<T> valueType, JsonFilter filter){
        // Null or empty input returns null without parsing; any parse or mapping error is printed
        // and also yields null, so a null result does not tell the two cases apart.
        if(json == null || json.isEmpty())
            return null;
        else
            try {
                return getReader(filter).readValue(json, valueType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
    }

    public <T> T fromJson(String json, Class<T> valueType){
       return fromJson(json, valueType, null);
    }

    public <T> T fromJsonFile(File jsonFile, Class<T> valueType, JsonFilter filter){
        // A missing path or a directory returns null. An existing but empty file fails to parse
        // and so also returns null.
        if(!jsonFile.exists() || !jsonFile.isFile())
            return null;
        else
            try {
                return getReader(filter).readValue(jsonFile, valueType);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
    }

    public <T> T fromJsonFile(File jsonFile, Class<T> valueType){
        return fromJsonFile(jsonFile, valueType, null);
    }

    /**
     * Resolves the name against the app's private files directory.
     */
    public <T> T fromJsonFile(Context context, String jsonFileName, Class<T> valueType, JsonFilter filter){
        return fromJsonFile(new File(context.getFilesDir(), jsonFileName), valueType, filter);
    }

    public <T> T fromJsonFile(Context context, String jsonFileName, Class<T> valueType){
        return fromJsonFile(context, jsonFileName, valueType, null);
    }

    /**
     * Reads one value of valueType from the stream and closes the parser afterwards; any failure
     * yields null.
     */
    public <T> T fromJsonReader(Reader jsonReader, Class<T> valueType){
        try {
            JsonParser parser = oT.Json.getParser(jsonReader);
            T value = parser.nextValueAs(valueType);
            parser.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public <T> String toJson(T value, JsonFilter filter){
        // The null-to-empty-string rule pairs with fromJson, which maps an empty string back to
        // null.
        if(value == null) return "";
        else
            try {
                return getWriter(filter).writeValueAsString(value);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
    }

    public <T> String toJson(T value){
        return toJson(value, null);
    }


    public <T> void toJsonFile(File jsonFile, T value, JsonFilter filter) {
        // A null value leaves the file empty rather than writing the JSON literal null, so
        // fromJsonFile later reads it back as null.
        if(value == null) {
            oT.IO.writeAllText(jsonFile, "");
            return;
        }
        try {
            getWriter(filter).writeValue(jsonFile, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public <T> void toJsonFile(File jsonFile, T value) {
        toJsonFile(jsonFile, value, null);
    }

    public <T> void toJsonFile(Context context, String jsonFileName, T value, JsonFilter filter) {
        toJsonFile(new File(context.getFilesDir(), jsonFileName), value, filter);
    }

    public <T> void toJsonFile(Context context, String jsonFileName, T value) {
        toJsonFile(context, jsonFileName, value, null);
    }

    /**
     * Streams the value through a generator built with the Default filter; errors are only
     * printed.
     */
    public <T> void toJsonWriter(Writer writer, T value) {
        try {

            JsonGenerator g = oT.Json.getGenerator(writer);
            g.writeObject(value);
            g.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with writeDateToFile: a null date is stored as an empty file, and an empty file
     * returns null here without parsing.
     */
    public Date getDateFromFile(Context context, String jsonFileName) {
        String rawJson = oT.IO.readAllText(context, jsonFileName);
        if(!rawJson.isEmpty()){
            return oT.Json.fromJson(rawJson, Date.class);
        }
        return null;
    }

    /**
     * Unlike getListFromFile, this returns no partial results: any failure gives an empty list.
     */
    @Deprecated
    public<T> List<T> getListFromString(String json, Class<T> valueType) {
        if (!json.isEmpty()) {
            try {
                ObjectMapper mapper = oT.Json.getObjectMapper();
                var reader = mapper.readerForListOf(valueType);
                return reader.readValue(json);
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }
        return new ArrayList<>();
    }

    public void writeDateToFile(Context context, String jsonFileName, Date value){
        oT.IO.writeAllText(context, jsonFileName, oT.Json.toJson(value));
    }

    /**
     * Reads the elements of a json file whose content is an array.
     * Returns the elements read so far (or an empty list) if the file is missing, empty or invalid.
     */
    public<T> List<T> getListFromFile(File jsonFile, Class<T> valueType, JsonFilter filter) {
        // Created before the try so that elements parsed before a failure are still returned.
        List<T> result = new ArrayList<>();
        // The reader is closed by try-with-resources even when parsing throws. When no reader is
        // returned, the list stays empty.
        try (BufferedReader buffR = oT.IO.getBuffFile(jsonFile)) {
            if (buffR != null) {
                // Walks the top-level array one element at a time instead of binding the whole
                // list at once, which is why earlier elements survive a later error.
                JsonParser p = getParser(buffR, filter);

                p.nextBeginArray();
                while(p.hasNextArrayElement()){
                    result.add(p.readValueAs(valueType));
                }
                p.close();
            }
        } catch(EOFException e) {
            oT.Logging.log(Log.DEBUG, "getListFromJsonFile(): File was empty or ended unexpectedly.");
        } catch (JsonParseException e) {
            oT.Logging.log(Log.WARN, "getListFromJsonFile() parse exception: " + e.getMessage());
            // Only files up to 1024 bytes are dumped to the log, which keeps large content out of
            // the log.
            if(jsonFile.length()<=1024){
                oT.Logging.log(Log.DEBUG,"Error json: " + oT.IO.readAllText(jsonFile));
            }
            oT.Logging.recordException(e);
        } catch (Exception e) {
            oT.Logging.recordException(e);
        } catch(AssertionError error) {
            oT.Logging.log(Log.DEBUG, "getListFromJsonFile(): Assertion error thrown by Jackson.");
            error.printStackTrace();
        }
        return result;
    }

    public<T> List<T> getListFromFile(File jsonFile, Class<T> valueType) {
        return getListFromFile(jsonFile, valueType, null);
    }

    public<T> List<T> getListFromFile(Context context, String jsonFileName, Class<T> valueType, JsonFilter filter) {
        return getListFromFile(new File(context.getFilesDir(), jsonFileName), valueType, filter);
    }

    public<T> List<T> getListFromFile(Context context, String jsonFileName, Class<T> valueType) {
        return getListFromFile(context, jsonFileName, valueType, null);
    }

}
