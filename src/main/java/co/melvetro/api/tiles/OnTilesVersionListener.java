package co.melvetro.api.tiles;

/**
 * Interface called by the tiles API handler to notify that a call to retrieve the
 * tiles version file went back successfully or not. In case of success, the version is also
 * provided.
 */
public interface OnTilesVersionListener {
	/**
	 * New version file retrieved.
	 *
	 * @param version The version.
	 */
	void onVersionResponse(String version);

	/**
	 * Version file could not be retrieved.
	 *
	 * @param error Error code or description.
	 */
	void onRequestFailed(String error);
}
