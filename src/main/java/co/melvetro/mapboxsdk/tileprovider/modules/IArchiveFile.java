/*
 * Looks up the stream that holds the data for one map tile.
 */
package co.melvetro.mapboxsdk.tileprovider.modules;

import co.melvetro.mapboxsdk.tileprovider.MapTile;

import java.io.InputStream;

public interface IArchiveFile {
	InputStream getInputStream(final MapTile tile);
}
