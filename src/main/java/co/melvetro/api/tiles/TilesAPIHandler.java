package co.melvetro.api.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import co.melvetro.api.APIHandler;
import co.melvetro.api.Data;
import co.melvetro.ot.oT;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class to interact with the tiles API.
 */
public class TilesAPIHandler extends APIHandler {
	//Identification of the calling app
	private final String packageName;
	private final String packageVersion;
	private final String installerPackage;


	/**
	 * Constructor.
	 *
	 * @param context Context used to identify the package.
	 */
	public TilesAPIHandler(Context context){
		super("Tiles");

		packageName            = oT.Device.getApplicationPackageNameWithoutFlavor(context);
		packageVersion         = String.valueOf(oT.Device.getApplicationVersion(context));
		installerPackage       = getInstallerPackage(context);
	}

	/**
	 * Returns headers to be used for requests, null if the uid or the key is missing.
	 */
	private HashMap<String, String> getHeaders(Context context, final String uid){
		// Stays null unless both the uid and the decrypted key are present, so callers can treat
		// null as "cannot authenticate" and skip the network call.
		HashMap<String, String> result = null;

		//Validate the uid and the key
		if(uid != null && !uid.isEmpty()){
			String APIPrivateKey = getAPIPrivateKey(context);

			if(APIPrivateKey != null && !APIPrivateKey.isEmpty()){
				result = new HashMap<>(2);

				result.put("X-Avia-E-Mail", uid);
				// The token is the uid encrypted with the decrypted private key, so a token only
				// matches the e-mail header sent with it.
				result.put("X-Avia-SecurityToken", oT.Cryptography.encrypt(uid, oT.Cryptography.decrypt(APIPrivateKey)));
				result.put("X-Avia-PackageName", packageName);
				result.put("X-Avia-PackageVersion", packageVersion);
				result.put("X-Avia-Installer", installerPackage);
			}
		}

		return result;
	}


	/**
	 * Returns the tile with the specified parameters from the tiles server.
	 *
	 * @param context 		Context used to identify the calling package.
	 * @param uid     		The UID to use for authentication.
	 * @param density       The density of the map.
	 * @param zoom			The zoom level for the map.
	 * @param x				The tile x coordinate.
	 * @param y				The tile y coordinate.
	 * @param toReuse       Indicates the bitmap to be reused. When this is specified, the returned bitmap is mutated by the API.
	 * @return The requested tile as a bitmap, null on failure.
	 */
	public Bitmap getTile(Context context, final String uid, final String density, final int zoom, final int x, final int y, Bitmap toReuse){
		// Without a uid or key no request is made and the caller simply gets null, the same as a
		// failed download.
		HashMap<String, String> headers = getHeaders(context, uid);
		if(headers == null)
			return null;

		// Placeholders are filled by plain text replacement, so values are inserted unescaped into
		// the query.
		String query = Data.Cloud.Tiles.query
				.replace("{density}", density)
				.replace("{z}", String.valueOf(zoom))
				.replace("{x}", String.valueOf(x))
				.replace("{y}", String.valueOf(y));

		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Must stay mutable: reusing toReuse through inBitmap needs a mutable target, and the
			// decoded pixels are written into it.
			options.inMutable = true;
			options.inBitmap = toReuse;

			// The last argument is passed as 3 to the network helper for this tile fetch.
			InputStream inputStream = oT.Network.getGETStream(query, false, headers, 3);

			return BitmapFactory.decodeStream(inputStream, null, options);
		}
		catch(Exception e){
			// Failures are logged at debug level and turned into a null return, so a missing tile
			// never throws to the caller.
			oT.Logging.log(Log.DEBUG, "Failed to retrieve tile " + density + "/" + zoom + "/" + x + "/" + y + ".", e);
			return null;
		}
	}


	/**
	 * Requests information about the version from the tiles server.
	 *
	 * @param context 		Context used to identify the calling package.
	 * @param uid     		The UID to use for authentication.
	 * @param listener      A valid, non-null version response listener. This will be called back with the response or the error failure code.
	 * @param density       The density to validate the version.
	 */
	public void getVersion(Context context, final String uid, final String density, final OnTilesVersionListener listener){
		performAuthenticatedRequest(context, new AuthenticatedRequest(Data.Cloud.Tiles.version.replace("{density}", density), uid, true, null, null), new OnResponseListener() {
			@Override
			public boolean onResponse(Context context, final String sResponse) {
				VersionResponse response = oT.Json.fromJson(sResponse, VersionResponse.class);

				// A missing or empty hash is reported as a failure, so onVersionResponse always
				// receives a non-empty string.
				if(response == null || response.versionHash == null || response.versionHash.isEmpty())
					listener.onRequestFailed("INTERNAL ERROR");
				else
					listener.onVersionResponse(response.versionHash);

				//Consider that consumed
				return true;
			}

			/**
			 * Called by the API handler if the call fails.
			 *
			 * @param context       The context, passed for convenience.
			 * @param sStatusCode   The status code, passed for convenience.
			 */
			@Override
			public void onFailure(Context context, String sStatusCode) {
				listener.onRequestFailed(sStatusCode);
			}

			@Override
			public List<String> validResponseCodes() {
				// Null is returned here instead of a list of valid response codes.
				return null;
			}
		});
	}

	/**
	 * The tiles version response
	 */
	static class VersionResponse extends AuthenticatedResponse{
		//The hash of the current version for the tiles
		@JsonProperty("version_hash")
		public String versionHash;
	}
}
