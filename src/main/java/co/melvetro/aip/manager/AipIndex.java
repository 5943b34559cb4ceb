/*
 * Loads the tile index from local storage and streams its JSON into one MetaData header and a list
 * of TileInfo entries. If no readable file is found, the bundled asset is first copied into the
 * app's files directory. Each TileInfo flags which of six per-tile data files a tile holds, builds
 * their paths by putting its ID into filename templates, and estimates download size from how many
 * are present. The whole load runs while holding oT.SHARED_LOCK. Any exception while loading
 * replaces the result with version -1, an epoch cycle and an empty tile list.
 */
package co.melvetro.aip.manager;

import android.content.Context;

import co.melvetro.aip.Data;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.json.JsonParser;
import co.melvetro.ot.json.ShortDate;
import co.melvetro.ot.oT;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AipIndex {

    public static class MetaData {
        public int version;
        @JsonProperty("bounding_box")
        public BoundingBox boundingBox;

        @JsonProperty("tile_count")
        public int tileCount;
        @JsonProperty("delta_lat")
        public int deltaLat;
        @JsonProperty("delta_lng")
        public int deltaLng;
        public ShortDate cycle;

        public MetaData() { }
        /**
         * Builds a default whole-globe grid: 5-degree cells give 360 / 5 = 72 columns by 180 / 5 =
         * 36 rows, so tileCount is 72 * 36 = 2592.
         */
        public MetaData(int version, Date date) {
            this.version = version;
            this.cycle = ShortDate.upcast(date);
            this.deltaLat = 5;
            this.deltaLng = 5;
            boundingBox = new BoundingBox(90.0, -90.0, -180.0, 180.0);
            tileCount = 72*36;
        }
    }


    public static class TileInfo {
        public String ID;

        @JsonProperty("AP")
        public final boolean hasAirports;
        @JsonProperty("RWY")
        public final boolean hasRunways;
        @JsonProperty("NAV")
        public final boolean hasNavaids;
        @JsonProperty("VRP")
        public final boolean hasReportingPoints;
        @JsonProperty("ASP")
        public final boolean hasAirspaces;
        @JsonProperty("TP")
        public final boolean hasTrafficPatterns;
        public String MD5;

        /**
         * Counts the set flags, giving 0 to 6; used both to presize the path list and to scale the
         * size estimate.
         */
        public int getFileCount() {
            int i = 0;
            if (hasAirports)
                i++;
            if (hasRunways)
                i++;
            if (hasNavaids)
                i++;
            if (hasReportingPoints)
                i++;
            if (hasAirspaces)
                i++;
            if (hasTrafficPatterns)
                i++;
            return i;
        }

        public TileInfo(boolean hasAirports, boolean hasRunways, boolean hasNavaids, boolean hasReportingPoints, boolean hasAirspaces, boolean hasTrafficPatterns) {
            this.hasAirports = hasAirports;
            this.hasRunways = hasRunways;
            this.hasNavaids = hasNavaids;
            this.hasReportingPoints = hasReportingPoints;
            this.hasAirspaces = hasAirspaces;
            this.hasTrafficPatterns = hasTrafficPatterns;
        }

        /**
         * Returns the aprox total size of the tile, in bytes
         * 530kb per item
         * @return size
         */
        public long getApproxSize()
        {
            // The long literal keeps the product in long arithmetic; a tile with airports, runways
            // and navaids gives 3 * 530 * 1024 = 1,628,160 bytes, and a tile with no flags gives
            // 0.
            return 530 * 1024L * getFileCount(); // 530kb per item
        }

        /**
         * Paths come out in a fixed order (airports, runways, navaids, reporting points,
         * airspaces, traffic patterns), and only for set flags; includeCompressed is passed
         * straight to each Filenames helper.
         */
        public List<String> getFilePaths(boolean includeCompressed)
        {
            List<String> ListOfNames = new ArrayList<>(getFileCount());
            if (hasAirports)
                ListOfNames.add(Data.Filenames.airports(includeCompressed));
            if (hasRunways)
                ListOfNames.add(Data.Filenames.runways(includeCompressed));
            if (hasNavaids)
                ListOfNames.add(Data.Filenames.navaids(includeCompressed));
            if (hasReportingPoints)
                ListOfNames.add(Data.Filenames.vrp(includeCompressed));
            if (hasAirspaces)
                ListOfNames.add(Data.Filenames.airspaces(includeCompressed));
            if (hasTrafficPatterns)
                ListOfNames.add(Data.Filenames.trafficPatterns(includeCompressed));

            // Each template's "{tileid}" placeholder is replaced with this tile's ID; a null ID
            // makes String.replace throw NullPointerException.
            for (int i=0; i<ListOfNames.size(); i++)
                ListOfNames.set(i,ListOfNames.get(i).replace("{tileid}",this.ID));

            return ListOfNames;
        }
    };


    public MetaData meta;
    public List<TileInfo> tiles;

    public AipIndex(Context context) {
        // Reading, and possibly copying, the index file happens while holding the shared lock.
        synchronized (oT.SHARED_LOCK) {
            BufferedReader file;
            JsonParser parser;
            try {
                // Read From local Storage (or create if necessary)
                file = oT.IO.getBuffFile(context, Data.Filenames.aipIndex);
                // On a null reader the asset is copied only when the file is absent, then the read
                // is retried once.
                if (file == null)
                {
                    if (!(oT.IO.doesFileExist(context,Data.Filenames.aipIndex)))
                        oT.IO.copyAsset(context, Data.Filenames.aipIndex, context.getFilesDir().getPath() + "/" + Data.Filenames.aipIndex);
                    file = oT.IO.getBuffFile(context, Data.Filenames.aipIndex);
                }

                // Parse file content
                parser = oT.Json.getParser(file);

                // READ FILE
                parser.nextBeginObject();

                // Top-level keys are handled in whatever order they appear, so "meta" and "tiles"
                // may come in either order.
                while (parser.hasNextField()) {

                    switch (parser.currentName()) {
                        case "meta":
                            meta = parser.nextValueAs(MetaData.class);
                            // When meta arrives first, the list is presized to meta.tileCount; if
                            // tiles were already read, the existing list is kept.
                            if (tiles == null) // avoid null pointer exceptions
                                tiles = new ArrayList<>(meta.tileCount);
                            break;
                        case "tiles":
                            // Covers "tiles" appearing before "meta", when no count is known yet.
                            if (tiles == null)
                                tiles = new ArrayList<>();
                            parser.nextBeginArray();
                            while (parser.hasNextArrayElement()) {
                                tiles.add(parser.readValueAs(TileInfo.class));
                            }
                            parser.endArray();
                            break;
                        default:
                            // Unrecognised top-level keys have their whole value skipped so the
                            // loop stays on the next field.
                            parser.skipChildren();
                    }
                }

                parser.endObject();
                parser.close();
            } catch (Exception ex) {
                oT.Logging.recordException(ex);
                // The fallback always yields non-null meta and tiles, so callers can read both
                // without checks.
                meta = new MetaData(-1, new Date(0L));
                tiles = new ArrayList<>(0);
            }
        }
    }


}
