/*
 * Static hub that holds one shared instance of each helper class, handles start-up chores, and
 * offers general conversion, comparison and string helpers. The start-up chores all keep their
 * state in small files under the oT/ folder of the app's files directory. These are folder
 * creation and legacy-file moves, settings migration by app level, a first-launch flag, and
 * end-of-support hint resets. setupFolders moves older root-level files to the oT/ names that
 * isEndOfSupport, migrateSettings and the hint code read, so running it first lets those reads see
 * the moved data. Several flags are static and act once per process. The numeric helpers compare
 * doubles with a relative tolerance, and the parsers fall back to a default instead of throwing,
 * except cFloat.
 */
package co.melvetro.ot;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.core.content.res.ResourcesCompat;

import co.melvetro.ot.aviation.clsAviation;
import co.melvetro.ot.core.clsAlert;
import co.melvetro.ot.core.clsConversion;
import co.melvetro.ot.core.clsCryptography;
import co.melvetro.ot.core.clsIO;
import co.melvetro.ot.core.clsIntent;
import co.melvetro.ot.core.clsNetwork;
import co.melvetro.ot.core.clsPermissions;
import co.melvetro.ot.core.clsPhysics;
import co.melvetro.ot.core.clsXML_Handling;
import co.melvetro.ot.datetime.clsDateTime;
import co.melvetro.ot.device.DeviceEnum;
import co.melvetro.ot.device.clsDevice;
import co.melvetro.ot.downloadmanager.DownloadManager;
import co.melvetro.ot.geometry.clsGeometry;
import co.melvetro.ot.geospatial.clsGeo;
import co.melvetro.ot.graphics.clsGraphics;
import co.melvetro.ot.hints.clsHints;
import co.melvetro.ot.json.clsJson;
import co.melvetro.ot.legal.OpenSourceLibrary;
import co.melvetro.ot.legal.clsLegal;
import co.melvetro.ot.logging.Logger;
import co.melvetro.ot.pathfinding.clsPathfinding;
import co.melvetro.ot.performance.clsPerformance;
import co.melvetro.ot.threading.clsThreading;
import co.melvetro.ot.utilities.EnvironmentChecker;
import co.melvetro.ot.views.clsViews;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class oT {
    /**
     * Both checkers are consulted by loadLibrary, which skips native loading when either one
     * reports a match.
     */
    public static final EnvironmentChecker JUnitTestEnvironment = new EnvironmentChecker("org.junit");
    public static final EnvironmentChecker LayoutEnvironment = new EnvironmentChecker("com.android.tools.idea");
    public static final Object SHARED_LOCK = new Object();
    public static String USER_AGENT = "Acme obvious Tools (oT) library. info@tools.example";

    public static final String LOG_TAG = "Avia";
    public static boolean bVerbose = false;

    /**
     * Set.of builds an immutable set and rejects duplicate elements with IllegalArgumentException,
     * so listing the same constant twice would fail when this method is called.
     */
    public static Set<OpenSourceLibrary> getUsedOpenSourceLibraries() {
        return Set.of(
                OpenSourceLibrary.ABOUT_LIBRARIES,
                OpenSourceLibrary.ANDROID_X,
                OpenSourceLibrary.DISK_LRU_CACHE,
                OpenSourceLibrary.JACKSON,
                OpenSourceLibrary.MATERIAL_SYMBOLS,
                OpenSourceLibrary.OBJENESIS
        );
    }

    /**
     * The helper instances are created during class initialization and are public and non-final,
     * so callers reach them statically and setLogger can replace Logging.
     */
    public static clsAlert Alert = new clsAlert();
    public static clsAviation Aviation = new clsAviation();
    public static clsConversion Conversion = new clsConversion();
    public static clsCryptography Cryptography = new clsCryptography();
    public static clsDateTime DateTime = new clsDateTime();
    public static clsDevice Device = new clsDevice();
    public static DownloadManager DownloadManager = new DownloadManager();
    public static clsGeo Geo = new clsGeo();
    public static clsGeometry Geometry = new clsGeometry();
    public static clsGraphics Graphics = new clsGraphics();
    public static clsHints Hints = new clsHints();
    public static clsIntent Intent = new clsIntent();
    public static clsIO IO = new clsIO();
    public static clsJson Json = new clsJson();
    public static clsLegal Legal = new clsLegal();
    public static clsNetwork Network = new clsNetwork();
    public static clsPathfinding Pathfinding = new clsPathfinding();
    public static clsPerformance Performance = new clsPerformance();
    public static clsPermissions Permissions = new clsPermissions();
    public static clsPhysics Physics = new clsPhysics();
    public static Logger Logging = new Logger();
    public static clsThreading Threading = new clsThreading();
    public static clsViews Views = new clsViews();
    public static clsXML_Handling XML_Handling = new clsXML_Handling();
    /**
     * Makes the hint reset in isEndOfSupport happen at most once per process.
     */
    private static boolean bResetEndOfSupportHints = false;
    /**
     * Once set, later setupFolders calls in the same process skip all folder and file work.
     */
    private static volatile boolean foldersSetup = false;
    /**
     * -1 means not yet checked, 0 means the flag file already existed, and 1 means this process
     * created it.
     */
    private static volatile int firstLaunchCache = -1;

    private static final Gson gson = new Gson();

    /**
     * Shared Gson instance (thread-safe) for the JSON files still written with Gson.
     */
    public static Gson getGson() {
        return gson;
    }

    /**
     * Synchronized on the class so concurrent replacements of the shared logger do not interleave.
     */
    public synchronized static void setLogger(Logger logger) {
        oT.Logging = logger;
    }


    /**
     * Returns true when the device SDK is below nMinSDK. While the device is still supported, the
     * first call in the process clears the stored last-supported-version hint and sets the
     * notice-shown flag back to false. For example, SDK 30 with nMinSDK 26 returns false and
     * resets both files. SDK 24 returns true and leaves both files as they are.
     */
    public static boolean isEndOfSupport(Context oContext, int nMinSDK) {
        boolean tvIsEndOfSupport = false;

        if (Build.VERSION.SDK_INT < nMinSDK) {
            tvIsEndOfSupport = true;
        }
        if (!tvIsEndOfSupport && !bResetEndOfSupportHints) {
            Hints.resetHint(oContext, "oT/last_supported_version.conf");
            writeYN(oContext, "oT/end_of_support_notice_shown.conf", false);
            bResetEndOfSupportHints = true;
        }
        return tvIsEndOfSupport;
    }

    /**
     * Creates the oT/ subfolders and moves root-level legacy files to their new names under oT/.
     * It then moves every hint_*.conf file into oT/Hints/ without the prefix, so hint_map.conf
     * becomes oT/Hints/map.conf. replace removes every "hint_" in the name, not only the leading
     * one.
     */
    public static void setupFolders(Context oContext) {
        if (!foldersSetup) {
            foldersSetup = true;
            oT.IO.createDirectory(oContext, "oT/Account/");
            oT.IO.createDirectory(oContext, "oT/DownloadManager/");
            oT.IO.createDirectory(oContext, "oT/Export/");
            oT.IO.createDirectory(oContext, "oT/Hints/");
            IO.moveFile(oContext, "oTFile_end_of_support_notice_shown.conf", "oT/end_of_support_notice_shown.conf");
            IO.moveFile(oContext, "last_supported_version", "oT/last_supported_version.conf");
            IO.moveFile(oContext, "oTFile_recommendation_last_asked.conf", "oT/recommendation_last_asked.conf");
            IO.moveFile(oContext, "oTFile_privacy_consent_given.conf", "oT/privacy_consent_given.conf");
            IO.moveFile(oContext, "oTFile_easylocation_cache.json", "oT/easylocation_cache.json");

            // listFiles returns null when the directory cannot be read, so the scan is skipped in
            // that case.
            File[] tvFiles = oContext.getFilesDir().listFiles();
            if (tvFiles != null) {
                for (File tvFile : tvFiles) {
                    if (tvFile.isFile() &&
                            tvFile.getName().startsWith("hint_") &&
                            tvFile.getName().endsWith(".conf")) {
                        IO.moveFile(oContext,
                                tvFile.getName(),
                                "oT/Hints/" + tvFile.getName().replace("hint_", ""));
                    }
                }
            }

            // A log folder chosen before this call is kept; only an unset one gets the default oT/
            // path.
            if (Logger.LOG_FOLDER == null) {
                Logger.LOG_FOLDER = oContext.getFilesDir() + "/oT/";
            }
        }
    }

    /**
     * Moves an optional legacy level file to its new name, then reads the stored app level. cInt
     * falls back to the current level when the text is empty or unparseable, so with no saved
     * level nothing migrates unless forced. Migrations run in argument order, each only if its
     * level is above the stored one. Stored 40, current 45 and levels 42, 44, 38 run 42 and 44 and
     * skip 38. Forcing skips the version check but not the per-migration level check.
     */
    public static void migrateSettings(Context oContext, boolean forceMigrationAlways, String sOldFileName, oTD.IMigrateSettings... migrationSettings) {
        if (!sOldFileName.isEmpty()) {
            IO.moveFile(oContext, sOldFileName, "oT/migrate_settings_app_level.conf");
        }
        int nCurrentAppLevel = Device.getApplicationVersion(oContext);
        String tvLevel = IO.readAllText(oContext, "oT/migrate_settings_app_level.conf");
        int nOriginalSaveLevel = cInt(tvLevel, nCurrentAppLevel);
        int nPrevious = nOriginalSaveLevel;

        if (nPrevious < nCurrentAppLevel || forceMigrationAlways) {
            for (oTD.IMigrateSettings loop_migration : migrationSettings) {
                if (nPrevious < loop_migration.getMigrationLevel()) {
                    Logging.log(Log.WARN, "Migrating settings: " + loop_migration.getMigrationLevel());
                    loop_migration.migrate(oContext);
                }
            }
        }

        // Compares the raw stored text, so the file is rewritten only when its content is not
        // exactly the current level.
        if (!tvLevel.equals(String.valueOf(nCurrentAppLevel))) {
            IO.writeAllText(oContext, "oT/migrate_settings_app_level.conf", String.valueOf(nCurrentAppLevel));
        }
    }

    /**
     * Runs migrateSettings without forcing and without a legacy level file.
     */
    public static void migrateSettings(Context oContext, oTD.IMigrateSettings... migrationSettings) {
        migrateSettings(oContext, false, "", migrationSettings);
    }

    /**
     * The first call checks for the flag file. If the file is missing, it creates it and reports
     * true. The result is cached, so every call in this process gets the same answer, and a later
     * process finds the file and gets false.
     */
    public synchronized static boolean isFirstLaunch(Context oContext) {
        if (firstLaunchCache == -1) {
            if (IO.doesFileExist(oContext, "oT/first_launch_flag.conf")) {
                firstLaunchCache = 0;
            } else {
                firstLaunchCache = 1;
                IO.createFile(oContext, "oT/first_launch_flag.conf");
            }
        }
        return firstLaunchCache == 1;
    }

    /**
     * Native loading is skipped under unit tests and layout preview. A load failure is logged and
     * recorded, and then the same Throwable is rethrown to the caller.
     */
    public static void loadLibrary(String sLib) {

        if (!JUnitTestEnvironment.isMatch() && !LayoutEnvironment.isMatch()) {
            try {
                System.loadLibrary(sLib);
            } catch (Throwable e) {
                // Logging may have been set to null through setLogger, so a fresh Logger is
                // created before it is used.
                if (oT.Logging == null) {
                    oT.Logging = new Logger();
                }
                oT.Logging.log(Log.ERROR, "Unsatisfied link error for " + sLib);
                oT.Logging.recordException(e);

                throw e;
            }
        }
    }

    /**
     * Does nothing when either the activity or the intent is null.
     */
    public static void startActivityForResult(Activity currentActivity, Intent intent, int nRequestCode) {

        if (currentActivity != null) {
            if (intent != null) {
                currentActivity.startActivityForResult(intent, nRequestCode);
            }
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity. It returns
     * null once the chain reaches a context that is not a wrapper. Activity is itself a
     * ContextWrapper, so the instanceof check inside the loop catches it.
     */
    public static Activity getActivityFromContext(Context context) {

        Context tvCurrentContext = context;
        Activity tvActivity = null;

        while (tvActivity == null && tvCurrentContext instanceof ContextWrapper) {
            if (tvCurrentContext instanceof Activity) {
                tvActivity = (Activity) tvCurrentContext;
                break;
            }

            tvCurrentContext = ((ContextWrapper) tvCurrentContext).getBaseContext();
        }

        return tvActivity;
    }

    /**
     * Only Night selects the night value; every other mode, including null, yields the day value.
     */
    public static int getDayNightResId(DeviceEnum.DayNightModes eDayNightMode, int nDayValue, int nNightValue) {

        if (eDayNightMode == DeviceEnum.DayNightModes.Night) {
            return nNightValue;
        } else {
            return nDayValue;
        }
    }

    /**
     * Reads a static int field by name from a resource class through reflection, for example a
     * drawable name on a generated R class. Because the field is static, the object passed to
     * getInt is ignored. A missing name returns the default silently, and any other reflection
     * error is printed before the default is returned.
     */
    public static int getResId(String sResourceName, Class<?> c, int nDefaultIfMissing) {

        int nResId = nDefaultIfMissing;
        try {
            Field idField = c.getDeclaredField(sResourceName);
            nResId = idField.getInt(idField);
        } catch (NoSuchFieldException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nResId;
    }

    public static int getResId(String sResourceName, Class<?> c) {
        return getResId(sResourceName, c, -1);
    }

    /**
     * Falls back to the Resources lookup when Context.getColor throws.
     */
    public static int getColor(Context oContext, int nColor) {

        try {
            return oContext.getColor(nColor);
        } catch (Exception tvEx) {
            return oContext.getResources().getColor(nColor);
        }
    }

    /**
     * Resolves a theme attribute with references followed and returns the raw data word. If the
     * attribute is not found, the fresh TypedValue keeps its initial data of 0, which is returned.
     */
    public static int getThemeColor(Context context, Resources.Theme theme, int nColor) {

        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(nColor, typedValue, true);

        return typedValue.data;
    }

    public static int getThemeColor(Context context, int nColor) {
        return getThemeColor(context, context.getTheme(), nColor);

    }

    /**
     * Resolves the attribute against the theme built from nThemeId rather than the context's own
     * theme.
     */
    public static int getColorForTheme(Context context, int nThemeId, int nColor) {

        return getThemeColor(context, getTheme(context, nThemeId), nColor);
    }

    /**
     * ContextThemeWrapper applies the given style over the context, so the returned theme combines
     * both.
     */
    public static Resources.Theme getTheme(Context context, int nThemeId) {

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, nThemeId);

        return wrapper.getTheme();
    }

    /**
     * Uses the context's theme when none is given. It sets the bounds to the intrinsic size so the
     * drawable can be drawn without further setup. Drawables with no intrinsic size report -1,
     * which then ends up in the bounds.
     */
    public static Drawable getDrawable(Context context, int nDrawable, Resources.Theme theme) {

        Resources.Theme tvTheme = theme;
        if (theme == null) {
            tvTheme = context.getTheme();
        }
        Drawable d = ResourcesCompat.getDrawable(context.getResources(), nDrawable, tvTheme);

        if (d != null) {
            int nHeight = d.getIntrinsicHeight();
            int nWidth = d.getIntrinsicWidth();
            d.setBounds(0, 0, nWidth, nHeight);
        }

        return d;
    }

    public static Drawable getDrawable(Context context, int nDrawable) {
        return getDrawable(context, nDrawable, null);
    }

    /**
     * Request code 0 with FLAG_IMMUTABLE means the system matches this to any earlier
     * PendingIntent for an equal intent and returns that one.
     */
    public static PendingIntent getPendingIntent(Context context, Intent intent) {

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Index 0 of the configuration's locale list is the user's most preferred locale.
     */
    public static Locale getLocale(Context context) {

        Configuration oConfiguration;
        oConfiguration = context.getResources().getConfiguration();

        // Retrieve the Locale of the current device configuration.

        return (oConfiguration.getLocales()).get(0);
    }

    /**
     * Flag 0 is the legacy HTML mode; with no image getter or tag handler, images and unknown tags
     * get no custom handling.
     */
    public static Spanned getFromHtml(String sHtml) {
        return Html.fromHtml(sHtml, 0, null, null);
    }

    /**
     * Cycles through the list by remainder, so size 3 with index 7 returns element 1. An empty
     * list throws ArithmeticException, and a negative index gives a negative remainder that get
     * rejects.
     */
    public static <T> T wrapGet(List<T> oWrappers, int nSeparator) {

        return oWrappers.get(nSeparator % oWrappers.size());
    }

    /**
     * The default supplier runs only when the object is null or the reader returns null, so costly
     * defaults are not computed otherwise.
     */
    public static <TObj, TField> TField fieldOrDef(TObj oObj, oTD.FieldReader<TObj, TField> oField, oTD.fieldGetter<TField> pfDef) {

        TField tvRet = null;
        if (oObj == null) {
            tvRet = pfDef.get();
        } else {
            tvRet = oField.readField(oObj);
            if (tvRet == null) {
                tvRet = pfDef.get();
            }
        }

        return tvRet;
    }

    public static <T1, T2> T2 fieldOrNull(T1 oObject, oTD.FieldReader<T1, T2> oField) {
        T2 r = null;

        if (oObject != null) {
            r = oField.readField(oObject);
        }

        return r;
    }

    /**
     * Double-checked lazy initialization: the first read happens without locking. Under the lock
     * the getter is checked again, so only one thread runs the setter. The value is then read
     * again inside the lock. If the setter leaves the field null, null is returned.
     */
    public static <TField> TField lazyGetter(Object oSharedLock, oTD.fieldGetter<TField> oFieldGetter, oTD.fieldSetter oFieldSetter) {
        TField oRet = oFieldGetter.get();

        if (oRet == null) {
            synchronized (oSharedLock) {
                if (oFieldGetter.get() == null) {
                    oFieldSetter.set();
                }
                oRet = oFieldGetter.get();
            }
        }
        return oRet;
    }

    /**
     * The int, long and double versions return 0 for an empty argument list.
     */
    public static int max(int... l) {
        return Arrays.stream(l).max().orElse(0);
    }

    public static long max(long... l) {
        return Arrays.stream(l).max().orElse(0);
    }

    public static double max(double... l) {
        return Arrays.stream(l).max().orElse(0d);
    }

    /**
     * A single value is returned as is, but an empty array throws ArrayIndexOutOfBoundsException.
     * Math.max passes NaN through.
     */
    public static float max(float... l) {

        if (l.length < 2) {
            return l[0];
        }

        float r = Math.max(l[0], l[1]);

        for (int i = 2; i < l.length; i++) {
            r = Math.max(r, l[i]);
        }

        return r;
    }

    public static int min(int... l) {
        return Arrays.stream(l).min().orElse(0);
    }

    public static long min(long... l) {
        return Arrays.stream(l).min().orElse(0);
    }

    public static double min(double... l) {
        return Arrays.stream(l).min().orElse(0d);
    }

    /**
     * Same rules as the float max: one element is returned directly, and an empty array throws.
     */
    public static float min(float... l) {

        if (l.length < 2) {
            return l[0];
        }

        float r = Math.min(l[0], l[1]);

        for (int i = 2; i < l.length; i++) {
            r = Math.min(r, l[i]);
        }

        return r;
    }

    /**
     * Scales by 10^places, rounds half up with Math.round and scales back. For example, 3.14159
     * with 2 places gives 314.159, then 314, then 3.14. Negative places round to tens or hundreds,
     * so 1234 with -2 gives 12.34, then 12, then 1200.
     */
    public static double round(double value, int places) {
        final double power = Math.pow(10, places);
        return Math.round(value * power) / power;
    }

    public static float round(float value, int places) {
        return (float) round((double) value, places);
    }

    /**
     * Reference equality covers both-null and same-object; exactly one null gives false.
     */
    public static boolean eq(Double a, Double b) {
        boolean bRet = false;

        if (a == b) {
            bRet = true;
        } else if ((a != null) && (b != null)) {
            bRet = eq(a.doubleValue(), b.doubleValue());
        }

        return bRet;
    }

    public static boolean eq(Double a, double b) {

        return eq(a, Double.valueOf(b));
    }

    public static boolean eq(double a, Double b) {

        return eq(Double.valueOf(a), b);
    }

    /**
     * The tolerance grows with the larger operand, so 1e6 and 1e6 + 5e-5 are equal (epsilon 1e-4),
     * while 1 and 1 + 1e-9 are not. For two negative operands the scale stays 1, giving an
     * absolute tolerance of 1e-10.
     */
    public static boolean eq(double a, double b) {

        return Math.abs(a - b) < epsilon(a, b);
    }

    /**
     * a >= b allowing for the tolerance, so 0.99999999999 counts as at least 1.
     */
    public static boolean eqgt(double a, double b) {
        return (a + epsilon(a, b)) >= b;
    }

    /**
     * True only when a exceeds b by more than the tolerance.
     */
    public static boolean gt(double a, double b) {
        return (a - epsilon(a, b)) > b;
    }

    /**
     * a <= b allowing for the tolerance.
     */
    public static boolean eqst(double a, double b) {
        return (a - epsilon(a, b)) <= b;
    }

    /**
     * True only when a is below b by more than the tolerance.
     */
    public static boolean st(double a, double b) {
        return (a + epsilon(a, b)) < b;
    }

    /**
     * A value within tolerance of an integer snaps to that integer, so 2.0000000000001 gives 2
     * rather than 3.
     */
    public static double ceil(double a) {
        double dRet = Math.round(a);
        if (!eq(dRet, a)) {
            dRet = Math.ceil(a);
        }

        return dRet;
    }

    /**
     * Symmetric to ceil: 2.9999999999999 gives 3 rather than 2.
     */
    public static double floor(double a) {
        double dRet = Math.round(a);
        if (!eq(dRet, a)) {
            dRet = Math.floor(a);
        }

        return dRet;
    }

    private static final double epsilon0 = Math.pow(10, -10);

    /**
     * 1e-10 scaled by the larger operand, but never by less than 1.
     */
    public static double epsilon(double a, double b) {
        return epsilon0 * Math.max(1, Math.max(a, b));
    }

    /**
     * Null, blank or the literal text "null" gives the default, and so does unparseable text. " 42
     * " becomes 42, while "4.2" gives the default.
     */
    public static Integer cInt(String sValue, Integer nDefValue) {

        if (sValue == null) {
            return nDefValue;
        }
        String sTrimmed = sValue.trim();
        if (sTrimmed.isEmpty() || sTrimmed.equals("null")) {
            return nDefValue;
        }
        try {
            return Integer.valueOf(sTrimmed);
        } catch (Exception ome) {
            return nDefValue;
        }
    }

    public static Integer cInt(String sValue) {
        return cInt(sValue, 0);
    }

    public static long cLong(String sValue) {
        return cLong(sValue, 0);
    }

    /**
     * Same rules as cInt, returning a primitive long.
     */
    public static long cLong(String sValue, long dDefValue) {

        if (sValue == null) {
            return dDefValue;
        }
        String sTrimmed = sValue.trim();
        if (sTrimmed.isEmpty() || sTrimmed.equals("null")) {
            return dDefValue;
        }
        try {
            return Long.parseLong(sTrimmed);
        } catch (Exception ome) {
            return dDefValue;
        }
    }

    /**
     * If the standard parse fails, the text is retried with commas turned into dots, so "3,5"
     * reads as 3.5. "1,234.5" becomes "1.234.5", fails again and gives the default.
     */
    public static Double cDbl(String sValue, Double dDefValue) {

        if (sValue == null) {
            return dDefValue;
        }
        String sTrimmed = sValue.trim();
        if (sTrimmed.isEmpty() || sTrimmed.equals("null")) {
            return dDefValue;
        }
        try {
            return Double.parseDouble(sTrimmed);
        } catch (NumberFormatException nfe) {

            try {
                return Double.parseDouble(sTrimmed.replace(",", "."));
            } catch (Exception nfe1) {
                return dDefValue;
            }
        }
    }

    public static Double cDbl(String sValue) {

        return cDbl(sValue, 0d);
    }

    /**
     * A precision of zero or less returns the rounded whole number. Otherwise String.format uses
     * the default locale, so 3.14159 with precision 2 may give "3.14" or "3,14", and cDbl can read
     * either back.
     */
    public static String Dbl2String(double dValue, int nPrecision) {
        String tvRet;

        if (nPrecision <= 0)
            tvRet = String.valueOf((int) Math.round(dValue));
        else {
            try {
                tvRet = String.format("%." + nPrecision + "f", dValue);
            } catch (Exception e) {
                tvRet = String.valueOf((int) Math.round(dValue));
            }
        }

        return tvRet;
    }

    /**
     * Unlike cInt and cDbl, unparseable text is not caught here, so Float.valueOf throws
     * NumberFormatException.
     */
    public static Float cFloat(String sValue, Float nDefValue) {

        if (sValue == null) {
            return nDefValue;
        }
        String sTrimmed = sValue.trim();
        if (sTrimmed.isEmpty() || sTrimmed.equals("null")) {
            return nDefValue;
        }
        return Float.valueOf(sTrimmed);
    }

    public static Float cFloat(String sValue) {
        return cFloat(sValue, 0f);
    }

    /**
     * Null becomes the empty string; strings are returned as is and other objects go through
     * String.valueOf.
     */
    public static String cStr(Object sValue) {

        if (sValue == null) {
            return "";
        }

        if (sValue instanceof String) {
            return (String) sValue;
        }

        try {
            return String.valueOf(sValue);
        } catch (Exception ome) {
            return "";
        }
    }

    public static <T> T valOrDef(T val, T defVal) {

        if (val != null) {
            return val;
        } else {
            return defVal;
        }
    }

    /**
     * Distance to the nearest integer: the remainder keeps the sign, hence abs. So 2.7 gives 0.3
     * and -2.2 gives 0.2.
     */
    public static double diffToInteger(double value) {

        double r = Math.abs(value % 1);

        if (r <= 0.5d) {
            return r;
        } else {
            return 1 - r;
        }
    }

    /**
     * Shift binds tighter than the mask, so 5 (binary 101) with k = 2 gives true. Java masks int
     * shift counts to five bits, so k = 34 acts like k = 2.
     */
    public static boolean getBit(int n, int k) {
        return (n >> k & 1) != 0;
    }

    /**
     * Returns a mutable list, unlike Collections.singletonList.
     */
    public static <T> ArrayList<T> singletonArrayList(T t) {
        ArrayList<T> r = new ArrayList<>(1);
        r.add(t);

        return r;
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayList(T... t) {
        ArrayList<T> r = new ArrayList<>(t.length);
        for (T _t : t) {
            r.add(_t);
        }

        return r;
    }

    /**
     * Counts exact matches; a null list gives 0, while a null element throws on equals.
     */
    public static int countStringInStringList(List<String> loList, String sToCount) {

        int nCount = 0;
        if ((loList != null) && (!loList.isEmpty())) {
            for (String sLoop : loList) {
                if (sLoop.equals(sToCount)) {
                    nCount++;
                }
            }
        }

        return nCount;
    }

    /**
     * Counts non-overlapping occurrences by moving the offset past each hit, so "aaaa" with "aa"
     * gives 2. The empty-word check keeps the loop from running forever.
     */
    public static int countStringInString(String sActualVocabulary, String sWord) {

        int nCount = 0;
        int nOffset = 0;

        while (!sWord.isEmpty() && sActualVocabulary.substring(nOffset).contains(sWord)) {
            nOffset = sActualVocabulary.indexOf(sWord, nOffset) + sWord.length();
            nCount++;
        }

        return nCount;
    }

    /**
     * Trimmed and case-insensitive: "true", "y" and "1" are true; everything else, including empty
     * text, is false.
     */
    public static boolean readYN(String YN) {

        YN = YN.trim();

        return YN.equalsIgnoreCase("true") || YN.equalsIgnoreCase("y") || YN.equalsIgnoreCase("1");
    }

    public static boolean readYN(Context context, String sFile) {
        return readYN(IO.readAllText(context, sFile));
    }

    /**
     * Tells whether the text is one of the six recognised yes/no spellings, unlike readYN, which
     * treats anything unknown as false.
     */
    public static boolean isYN(String YN) {

        YN = YN.trim();

        return YN.equalsIgnoreCase("true") || YN.equalsIgnoreCase("y") || YN.equalsIgnoreCase("1")
                || YN.equalsIgnoreCase("false") || YN.equalsIgnoreCase("n") || YN.equalsIgnoreCase("0");
    }

    /**
     * Writes only when the stored value reads differently. Any text that is not a yes counts as
     * false, so writing false over such text leaves the file untouched.
     */
    public static void writeYN(Context context, String sFile, boolean bYN) {
        if (readYN(context, sFile) != bYN) {
            IO.writeAllText(context, sFile, YN(bYN));
        }
    }

    public static String YN(boolean bRet) {

        if (bRet) {
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * A malformed link prints its stack trace and yields the empty host.
     */
    public static String getHost(String link) {

        String host = "";

        try {
            URL url;
            url = new URL(link);
            host = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return host;
    }

    /**
     * Only spaces separate words, so "cat" is found in "a cat sat" but not in "a cat.".
     */
    public static boolean isWordInString(String sString, String sSearch) {
        return sString.startsWith(sSearch + " ") || sString.contains(" " + sSearch + " ") || sString.endsWith(" " + sSearch) || sString.equals(sSearch);
    }

    /**
     * An empty array gives false, and an empty search string matches any text.
     */
    public static boolean isStringsInString(String sString, String[] loSearch) {

        for (String sLoop : loSearch) {

            if (sString.contains(sLoop)) {
                return true;
            }

        }

        return false;
    }

    /**
     * With bFirst, returns the smallest index of any term at or after nStartIndex. Otherwise, it
     * returns the largest lastIndexOf position at or before it, and -1 if nothing is found. For
     * "abcabc" with {"c", "b"}, the forward search from 0 gives 1 and the backward search from 5
     * gives 5.
     */
    public static int getIndexOfStrings(String sString, String[] sSearch, int nStartIndex, boolean bFirst) {

        int nResult = -1;

        for (String sLoop : sSearch) {

            int nIndexTmp;
            if (bFirst) {
                nIndexTmp = sString.indexOf(sLoop, nStartIndex);
                if (nIndexTmp >= 0 && (nIndexTmp < nResult || nResult < 0)) {
                    nResult = nIndexTmp;
                }
            } else {
                nIndexTmp = sString.lastIndexOf(sLoop, nStartIndex);
                if (nIndexTmp >= 0 && nIndexTmp > nResult) {
                    nResult = nIndexTmp;
                }
            }
        }

        return nResult;
    }

    public static int getIndexOfStrings(String sString, String[] sSearch, boolean bFirst) {

        if (bFirst) {
            return getIndexOfStrings(sString, sSearch);
        } else {
            // Starting the backward search at the string length covers the whole string.
            return getIndexOfStrings(sString, sSearch, sString.length(), false);
        }
    }

    public static int getIndexOfStrings(String sString, String[] sSearch) {
        return getIndexOfStrings(sString, sSearch, 0, true);
    }

    /**
     * Returns the first match found anywhere in the string, or empty when there is none; the
     * pattern is compiled on each call.
     */
    public static String getSubstringByRegex(String sString, String sRegEx) {

        Pattern pattern = Pattern.compile(sRegEx);

        Matcher matcher = pattern.matcher(sString);

        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    public static String normalizeString(String text) {

        if (text == null) {
            text = "";
        }

        try {
            StringBuilder tvRet = new StringBuilder();
            // The class [ -/] is a range from space to slash, so punctuation such as commas, dots
            // and hyphens also splits words. Words longer than three letters are capitalised, and
            // shorter ones are uppercased fully. After each word, the character of the original
            // text at the builder's current length is copied, which is the separator. "new
            // york-jfk" becomes "NEW York-JFK".
            for (String sWord : text.toLowerCase().split("[ -/]")) {

                if (sWord.length() > 3) {
                    tvRet.append(sWord.substring(0, 1).toUpperCase());
                    tvRet.append(sWord.substring(1));
                } else {
                    tvRet.append(sWord.toUpperCase());
                }
                if (text.length() > tvRet.length()) {
                    tvRet.append(text.charAt(tvRet.length()));
                }
            }

            text = tvRet.toString();
        } catch (Exception ignored) {
        }

        return text;
    }

    /**
     * Returns a new array of the same element type. It copies the lesser of the old length and
     * nSize, and leaves extra slots at their defaults, so an int[3] resized to 5 ends with two
     * zeros. A non-array object is returned unchanged.
     */
    public static Object resizeArray(Object list, Integer nSize) {
        if (list == null) {
            return null;
        }

        //get the type of the elements of the incoming array
        //and construct a new array with that type
        Class<?> oClass = list.getClass().getComponentType();
        if (oClass == null) {
            return list;
        }

        Object tvRet = Array.newInstance(oClass, nSize);
        System.arraycopy(list, 0, tvRet, 0, (Array.getLength(list) < nSize ? Array.getLength(list) : nSize));

        return tvRet;
    }

    /**
     * Sorts the given list in place and returns the same list, so an unmodifiable list throws.
     */
    public static List<String> sortListOfStrings(List<String> loList, boolean bIgnoreCase) {

        if (bIgnoreCase) {
            loList.sort(String::compareToIgnoreCase);
        } else {
            Collections.sort(loList);
        }

        return loList;
    }

    // returns the estimate if it divides exactly, else the nearest exact divisor within 99 steps that respects the lower bound

    public static int getClosestDivisor(int nFullAmount, int nDivisorEstimation, int nLowerBound) {

        // An estimate that divides exactly is returned at once. For 100 with estimate 7: 8 and 6
        // fail, then 9 fails, and 5 divides, so 5 is returned. Above is tested before below, so 12
        // with estimate 5 returns 6, not 4. A zero estimate throws ArithmeticException.
        if (nFullAmount % nDivisorEstimation != 0) {

            if (nLowerBound <= 0) {
                nLowerBound = 1;
            }

            // Search alternately above and below the estimate
            int nLoop = 1;
            while (nLoop < 100) {
                if (nFullAmount % (nDivisorEstimation + nLoop) == 0) {
                    return nDivisorEstimation + nLoop;
                } else if ((nDivisorEstimation - nLoop) >= nLowerBound && (nFullAmount % (nDivisorEstimation - nLoop) == 0)) {
                    return nDivisorEstimation - nLoop;
                }
                nLoop++;
            }
        }

        // If no divisor turns up within the 99 steps, the estimate is returned even though it does
        // not divide.
        return nDivisorEstimation;
    }

    /**
     * Accepts only the ASCII digits 0 to 9 as a single-character string, unlike Character.isDigit.
     */
    public static boolean isDigit(String sText) {

        if (sText.length() != 1) {
            return false;
        }

        for (int i = 0; i <= 9; i++) {

            if (sText.equals(String.valueOf(i))) {
                return true;
            }

        }

        return false;
    }

    public static String stripNonDigits(String sText) {
        return stripDigitsInternal(sText, true);
    }

    public static String stripDigits(String sText) {
        return stripDigitsInternal(sText, false);
    }

    /**
     * Keeps only digits or only non-digits, character by character, so "a1b2" gives "12" or "ab".
     */
    private static String stripDigitsInternal(String sText, boolean bKeepDigits) {

        StringBuilder tvRet = new StringBuilder();

        if (!sText.isEmpty()) {
            for (int i = 0; i < sText.length(); i++) {
                if (bKeepDigits && isDigit(sText.substring(i, i + 1)) ||
                        !bKeepDigits && !isDigit(sText.substring(i, i + 1))) {
                    tvRet.append(sText.charAt(i));
                }
            }
        }

        return tvRet.toString();
    }

    public static String padStringLeft(String sText, int nLength, String sCharacter) {
        return padStringInternal(sText, nLength, sCharacter, true);
    }

    public static String padStringRight(String sText, int nLength, String sCharacter) {
        return padStringInternal(sText, nLength, sCharacter, false);
    }

    /**
     * Appends the whole pad string until at least the missing length is reached, so a
     * multi-character pad can overshoot. "7" to length 3 with "0" gives "007", and with "abc"
     * gives "abc7".
     */
    private static String padStringInternal(String sText, int nLength, String sCharacter, boolean bAtLeft) {

        if (sText.length() >= nLength) {
            return sText;
        }

        StringBuilder tvRet = new StringBuilder();
        int nLengthToPad = nLength - sText.length();
        while (tvRet.length() < nLengthToPad) {
            tvRet.append(sCharacter);
        }

        if (bAtLeft) {
            tvRet.append(sText);
        } else {
            tvRet.insert(0, sText);
        }

        return tvRet.toString();
    }

    /**
     * Turns commas, dollar signs and section signs into tilde tokens, which decodeCSV turns back.
     * Text that already contains a token is not escaped, so it decodes to the symbol.
     */
    public static String encodeCSV(String sLine) {
        return sLine.replace(",", "~k;").replace("$", "~dollar;").replace("§", "~paragraph;");
    }

    public static String decodeCSV(String sStyle) {
        return sStyle.replace("~k;", ",").replace("~dollar;", "$").replace("~paragraph;", "§");
    }

    /**
     * Removes one trailing occurrence; an empty suffix leaves the text unchanged.
     */
    public static String trimEnd(String sTmp, String sSuffix) {
        return sTmp.endsWith(sSuffix) ? sTmp.substring(0, sTmp.length() - sSuffix.length()) : sTmp;
    }

    /**
     * Throws IllegalStateException with no message.
     */
    public static void assertion(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    /**
     * Appends the separator after each element and then cuts the last one off, so ["a", "b"] gives
     * "a, b" and an empty list gives "".
     */
    public static String StringList2String(List<String> loList, String sSeparator) {
        StringBuilder tvRet = new StringBuilder();
        for (String sLine : loList) {
            tvRet.append(sLine);
            tvRet.append(sSeparator);
        }

        String sTmp = tvRet.toString();
        if (!sTmp.isEmpty()) {
            sTmp = sTmp.substring(0, sTmp.length() - sSeparator.length());
        }

        return sTmp;
    }

    public static String StringList2String(List<String> loList) {
        return StringList2String(loList, ", ");
    }
}
