/*
 * Builds a real SQLite .mbtiles file of solid-coloured PNG tiles. It checks that MbTilesSource
 * reports its version and per-zoom limits, serves each tile at the right XYZ position, and serves
 * nothing after close. tilesMap() rebuilds the lookup from those limits the way the tile provider
 * does. The second test draws a MapView with the file as its only source to see the tiles land on
 * screen.
 */
package co.melvetro.mapboxsdk.tileprovider.remy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.mapboxsdk.tileprovider.MapTile;
import java.io.ByteArrayOutputStream;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Map tiles from an .mbtiles file: which source serves a tile, and the picture it gives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MbTilesSourceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** An MBTiles file; each tile is {zoom, column, row counted from the south, colour}. */
	File mbtiles(int[]... tiles) throws Exception {
		File file = tmp.newFile("test.mbtiles");
		// TemporaryFolder creates an empty file. Deleting it lets openOrCreateDatabase build the
		// database from scratch.
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		// The updated entry is what getVersion() reports, as the first test asserts.
		String[][] meta = {{"name", "test"}, {"format", "png"}, {"minzoom", "0"}, {"maxzoom", "2"}, {"version", "1.0"}, {"updated", "2024-05-01"}, {"bounds", "-180,-85,180,85"}};
		for (String[] m : meta) db.execSQL("INSERT INTO metadata VALUES (?, ?)", m);
		for (int[] t : tiles) {
			Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(t[3]);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// PNG is lossless, so every pixel reads back as exactly the colour that was given.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			ContentValues v = new ContentValues();
			v.put("zoom_level", t[0]); v.put("tile_column", t[1]); v.put("tile_row", t[2]); v.put("tile_data", png.toByteArray());
			db.insert("tiles", null, v);
		}
		db.close();
		return file;
	}

	/** The lookup the tile provider builds from a source's limits per zoom level. */
	static TilesMap tilesMap(TileSource source) {
		List<TilesMap.LayerInfo> layers = new ArrayList<>();
		for (int z = source.getMinimumZoomLevel(); z <= source.getMaximumZoomLevel(); z++) {
			Rect limits = source.getLimits(z);
			// A zoom level without tiles has null limits and gets no entry, so the lookup answers
			// null for it.
			if (limits != null) layers.add(new TilesMap.LayerInfo(source.getIdentifier(), z, limits));
		}
		return new TilesMap(layers);
	}

	static MapTile tile(int z, int x, int y) {
		return new MapTile(new com.mapbox.mapboxsdk.tileprovider.MapTile(z, x, y));
	}

	@Test
	public void drawsTheTileOfTheFileAtItsZoomAndPosition() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Zoom 2, columns 1-2: map rows 1 (north, TMS row 2) red/green and 2 (TMS row 1) blue/yellow.
		MbTilesSource source = new MbTilesSource(mbtiles(
				new int[]{2, 1, 2, Color.RED}, new int[]{2, 2, 2, Color.GREEN},
				new int[]{2, 1, 1, Color.BLUE}, new int[]{2, 2, 1, Color.YELLOW},
				new int[]{0, 0, 0, Color.MAGENTA}));
		assertEquals("2024-05-01", source.getVersion());
		// Rows are flipped from TMS: map row = 2^z − 1 − TMS row, so at zoom 2 the TMS rows 2 and
		// 1 become map rows 1 and 2. The Rect holds the first and last column and row, both
		// inclusive.
		assertEquals(new Rect(1, 1, 2, 2), source.getLimits(2));
		assertNull(source.getLimits(1));

		TilesMap map = tilesMap(source);
		int[][] expected = {{1, 1, Color.RED}, {2, 1, Color.GREEN}, {1, 2, Color.BLUE}, {2, 2, Color.YELLOW}};
		for (int[] e : expected) {
			MapTile t = tile(2, e[0], e[1]);
			assertEquals(source.getIdentifier(), map.GetSourceIdentifierForTile(t));
			// Each tile is one colour, so its centre pixel shows which stored tile was served.
			assertEquals(e[2], source.getBitmapForTile(context, t, false, null).getPixel(128, 128));
		}
		// Columns 0 and 3 lie outside the limits' columns 1 to 2, and zoom 1 has no entry, so none
		// of these tiles has a source.
		assertNull(map.GetSourceIdentifierForTile(tile(2, 0, 1)));
		assertNull(map.GetSourceIdentifierForTile(tile(2, 3, 2)));
		assertNull(map.GetSourceIdentifierForTile(tile(1, 0, 0)));
		// A level of a single tile, like a world map's zoom 0.
		assertEquals(source.getIdentifier(), map.GetSourceIdentifierForTile(tile(0, 0, 0)));
		assertEquals(Color.MAGENTA, source.getBitmapForTile(context, tile(0, 0, 0), false, null).getPixel(5, 5));

		source.close();
		assertNull(source.getBitmapForTile(context, tile(2, 1, 1), false, null));
	}

	@Test
	public void mapViewDrawsTheFilesTileAtTheZoomAndPosition() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity);
		activity.setContentView(map, new ViewGroup.LayoutParams(512, 512));
		// Zoom 2, map row 1 (TMS row 2): column 1 (west of 0) red, column 2 (east of 0) green.
		map.setSingleTileSource(new MbTilesSource(mbtiles(new int[]{2, 1, 2, Color.RED}, new int[]{2, 2, 2, Color.GREEN})));
		Bitmap screen = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		// Runs up to 100 rounds until the centre turns green. Each round advances the looper 100
		// ms, sets zoom and centre again and redraws, because the tile may not be drawn on the
		// first try.
		for (int i = 0; i < 100 && screen.getPixel(256, 256) != Color.GREEN; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			map.setZoom(2);
			// At zoom 2 each column spans 90° of longitude, so 45 E lies in column 2 (0 to 90 E),
			// and 40 N lies in map row 1, just north of the equator.
			map.setCenter(new LatLng(40, 45));
			Canvas canvas = new Canvas(screen);
			canvas.translate(-map.getScrollX(), -map.getScrollY());   // as the parent draws a scrolled view
			map.draw(canvas);
			Thread.sleep(20);
		}
		assertEquals(Color.GREEN, screen.getPixel(256, 256));
		// x = 100 is 156 px west of the centre. That is more than the 128 px that at 256 px per
		// tile separate 45 E from the 0° boundary, so the point falls in column 1.
		assertEquals(Color.RED, screen.getPixel(100, 256));   // 45 degrees west: the red tile
	}
}
