/*
 * Holds the constants the API layer shares: relative storage paths under one base folder,
 * preference keys and defaults, and endpoint URLs all derived from one base URL. It also reports
 * the set of open-source libraries the module uses. Paths and URLs are static finals built by
 * string concatenation when each nested class first loads.
 */
package co.melvetro.api;

import co.melvetro.ot.legal.OpenSourceLibrary;
import co.melvetro.views.ViewsLegal;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Data
{
	public static class DEBUG
	{
		/**
		 * Read only when Data.Cloud initializes, so it must be set before any Cloud URL is first
		 * used; later changes don't move the URLs.
		 */
		public static boolean developmentAPI = false;
	}

	public static class Directories
	{
		/**
		 * Relative paths, e.g. Licensing is "api/licensing/". The trailing slash lets file names
		 * be appended directly.
		 */
		public static final String mainDir = "api/";
		public static final String Licensing = mainDir + "licensing/";
		public static final String Sync = mainDir + "sync/";
	}

	public static class Filenames
	{
		/**
		 * The key file sits in the base folder itself ("api/pk.conf"), not under licensing or
		 * sync.
		 */
		public static final String APIPrivateKey = Directories.mainDir + "pk.conf";
		public static final String IsTester = Directories.Licensing + "is_tester.conf";
		/**
		 * {SKU} is a placeholder left for the caller to fill in before use.
		 */
		public static final String PurchaseState = Directories.Licensing + "purchase_state_{SKU}.json";
		public static final String InitialSync = Directories.Sync + "initial_sync.conf";
		public static final String SyncConflicts = Directories.Sync + "sync_conflicts.json";
		public static final String SyncPushPending = Directories.Sync + "push_pending.conf";
		public static final String DeletedSyncables = Directories.Sync + "deleted_syncables.json";
		public static final String SyncDate = Directories.Sync + "sync_date.conf";
	}

	public static class Preferences
	{
		public static class Keys
		{
			public static final String syncEnabled = "pref_Sync_Enabled";
			public static final String syncInterval = "pref_Sync_Interval";
			public static final String syncStrategy = "pref_Sync_Strategy";
			public static final String syncReset = "pref_Sync_Reset";
			public static final String syncStatus = "pref_Sync_Status";
		}

		public static class Defaults
		{
			public static final boolean syncEnabled = true;
			/**
			 * 10 * 60 gives 600, stored as a float.
			 */
			public static final float syncInterval = 10 * 60;
			public static final String syncConflictStrategy = "cloud";
		}
	}

	public static class Cloud
	{
		// Must have terminating forward-slash for subdirectories to work. The system property
		// "aviamap.apiserver" points the API elsewhere, e.g. at a local stand-in server.
		private static final String apiBaseURL = System.getProperty("aviamap.apiserver", "https://api." + (DEBUG.developmentAPI ? "dev." : "") + "service.example/");

		/**
		 * Every endpoint below is apiBaseURL plus a path, e.g. the Weather query is the base
		 * followed by "weather/query".
		 */
		public static class Weather
		{
			private static final String weatherBaseURL = apiBaseURL + "weather/";
			public static final String query = weatherBaseURL + "query";
		}

		public static class Tiles
		{
			private static final String tilesBaseURL = apiBaseURL + "tiles/";
			/**
			 * {density}, {z}, {x} and {y} are left for the caller to replace.
			 */
			public static final String query = tilesBaseURL + "{density}/{z}/{x}/{y}";
			public static final String version = tilesBaseURL + "{density}/version";
		}

		public static class Sync
		{
			private static final String syncBaseURL = apiBaseURL + "sync/";
			public static final String query = syncBaseURL + "query";
			public static final String push = syncBaseURL + "push";
			public static final String delete = syncBaseURL + "delete";
			public static final String status = syncBaseURL + "status";
			public static final String reset = syncBaseURL + "reset";
		}

		public static class Notam
		{
			private static final String notamBaseURL = apiBaseURL + "notam/";
			public static final String query = notamBaseURL + "query";
		}

		public static class Licensing
		{
			private static final String licensingBaseURL = apiBaseURL + "licensing/";
			public static final String query = licensingBaseURL + "query";
			public static final String pushPurchase = licensingBaseURL + "purchase";
		}

		public static class Dem
		{
			private static final String demBaseUrl = apiBaseURL + "dem/";
			public static final String list = demBaseUrl + "list";
			public static final String cache = demBaseUrl + "cache";
		}

		public static class PhDSurvey
		{
			private static final String phdSurveyBaseURL = apiBaseURL + "phdsurvey/";
			public static final String participate = phdSurveyBaseURL + "participate";
			public static final String isOpen = phdSurveyBaseURL + "isOpen";
			public static final String settings = phdSurveyBaseURL + "settings";
			public static final String ids = phdSurveyBaseURL + "ids";
			public static final String query = phdSurveyBaseURL + "query";
		}

		/**
		 * Fetched by GetPrivateKeyTask; its reply carries val1 and val2.
		 */
		public static final String getKey = apiBaseURL + "key";
	}

	public static Set<OpenSourceLibrary> getUsedOpenSourceLibraries()
	{
		// Merges the views module's libraries with the slider preference library, and the set
		// drops duplicates.
		return Stream.of(
				ViewsLegal.getUsedOpenSourceLibraries(),
				Set.of(OpenSourceLibrary.ANDROID_SLIDER_PREFERENCE)
		).flatMap(Collection::stream).collect(Collectors.toSet());
	}
}
