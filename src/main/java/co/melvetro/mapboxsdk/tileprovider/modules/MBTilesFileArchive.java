/*
 * Extends the library MBTiles archive and keeps its own reference to the database, so it can run
 * extra queries on the metadata and tiles tables. The static factory opens the file read-only. The
 * one-argument getInputStream forwards with a null first argument.
 */
package co.melvetro.mapboxsdk.tileprovider.modules;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;

import co.melvetro.mapboxsdk.tileprovider.MapTile;

import java.io.File;
import java.io.InputStream;

/**
 * The served MBTiles archive plus its update stamp and the tile range stored per zoom level.
 */
public class MBTilesFileArchive extends com.mapbox.mapboxsdk.tileprovider.modules.MBTilesFileArchive implements IArchiveFile {
    private final SQLiteDatabase database;

    public MBTilesFileArchive(SQLiteDatabase database) {
        super(database);
        this.database = database;
    }

    public static MBTilesFileArchive getDatabaseFileArchive(File file) throws SQLiteException {
        // Opened read-only without localized collators; throws SQLiteException when the file
        // cannot be opened.
        return new MBTilesFileArchive(SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY));
    }

    @Override
    public InputStream getInputStream(MapTile tile) {
        return getInputStream(null, tile);
    }

    /**
     * The metadata "updated" value, or null when the archive has none.
     */
    public String getUpdated() {
        try (Cursor cursor = database.query(TABLE_METADATA, new String[]{COL_VALUE}, "name = ?", new String[]{"updated"}, null, null, null)) {
            // Only the first matching row is read, and try-with-resources closes the cursor even
            // on return.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The stored tiles of a zoom level as x/y columns and rows, edges included, or null when the
     * level has no tiles. MBTiles count rows from the south, so they are turned to rows from the
     * north like the map tiles.
     */
    public Rect getTileBoundsForZoomLevel(int zoomLevel) {
        try (Cursor cursor = database.rawQuery("SELECT MIN(tile_column), MAX(tile_column), MIN(tile_row), MAX(tile_row) FROM " + TABLE_TILES + " WHERE zoom_level = ?", new String[]{Integer.toString(zoomLevel)})) {
            // An aggregate query always returns one row, so a null minimum is what signals a level
            // with no tiles.
            if (!cursor.moveToFirst() || cursor.isNull(0))
                return null;
            // Flips the rows: at zoom 3 lastRow is 7, so stored rows 1 to 5 become top 2 and
            // bottom 6.
            final int lastRow = (1 << zoomLevel) - 1;
            // Top comes from the largest stored row and bottom from the smallest, so top never
            // exceeds bottom.
            return new Rect(cursor.getInt(0), lastRow - cursor.getInt(3), cursor.getInt(1), lastRow - cursor.getInt(2));
        }
    }
}
