/*
 * Builds the relative directory and file paths of the AIP and NOTAM data and holds the highest
 * supported data versions. Methods taking test place AIP files under "aip_tmp/" instead of "aip/".
 * File templates keep a "{tileid}" placeholder for the caller to fill, e.g. runways(true) gives
 * "aip_tmp/{tileid}/runways.aip".
 */
package co.melvetro.aip;

import co.melvetro.ot.legal.OpenSourceLibrary;

import java.util.Set;

//Static classes for the constant directory and file names of the aip data
public class Data {
	/**
	 * Highest data format versions accepted for each product.
	 */
	public static final int MaxSupportedVersion_AviaMaps = 18;
	public static final int MaxSupportedVersion_AviaWeather = 7;
	/**
	 * @return the open source libraries used
	 */
	public static Set<OpenSourceLibrary> getUsedOpenSourceLibraries() {
		// Set.of returns an unmodifiable set.
		return Set.of(OpenSourceLibrary.JSOUP);
	}

	public static class Directories{
		/**
		 * Returns "aip_tmp/" when test is true, else "aip/".
		 */
		public static String aip(boolean test){return "aip"+(test?"_tmp":"")+"/";}
		public static final String notam = "notam/";
	}
	public static class Filenames{
		public static class Obsolete{
			/**
			 * Old NOTAM cache marker path, kept under the notam directory.
			 */
			public static final String notamCacheCleared = Directories.notam + "cacheCleared.json";
		}
		//aias
		public static final String archive = "{tileid}.aia";
		//aip
		public static String airports(boolean test){return Directories.aip(test)+"{tileid}/airports.aip";}
		/**
		 * Per-tile templates all follow the pattern aip(test) + "{tileid}/" + file name.
		 */
		public static String runways(boolean test){return Directories.aip(test)+"{tileid}/runways.aip";}
		public static String navaids(boolean test){return Directories.aip(test)+"{tileid}/navaids.aip";}
		public static String vrp(boolean test){return Directories.aip(test)+"{tileid}/vrp.aip";}
		public static String airspaces(boolean test){return Directories.aip(test)+"{tileid}/airspaces.aip";}
		public static String trafficPatterns(boolean test){return Directories.aip(test)+"{tileid}/patterns.aip";}
		/**
		 * Single airport file without a tile directory.
		 */
		public static final String airportsSingleFile = "airports.aip";//1 single file version
		/**
		 * Index and download bookkeeping files always use the non-test directory.
		 */
		public static final String aipIndex = Directories.aip(false) + "index.json";
		public static final String downloadedIndex = Directories.aip(false) + "downloaded_index.json";
		public static final String downloadedCycle = Directories.aip(false) + "downloaded_cycle.conf";
		//Notams
		public static final String notamCacheFile = Directories.notam + "cache.json";
	}
}
