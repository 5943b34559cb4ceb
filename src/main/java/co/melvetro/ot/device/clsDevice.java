/*
 * Gathers device and app queries used across the app: screen and toolbar metrics that size the
 * navigation drawer, soft keyboard control, network and package checks, install source,
 * notification channel setup and day/night theme resolution. Most methods hold no state and take a
 * Context; the exceptions are a lazily cached ConnectivityManager and a per-type runtime budget
 * for foreground services. The budget methods are synchronized and share the
 * ForegroundServiceRuntimeInfo objects: trackForegroundServiceRuntime expects to be called with
 * onStart true when a service starts and false when it stops, remainingForegroundServiceRuntime
 * reads the budget, and resetForegroundServiceRuntimes refills it.
 */
package co.melvetro.ot.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;

import org.jetbrains.annotations.NotNull;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import java.util.Date;
import java.util.Map;

public class clsDevice {
    /**
     * Fetched from the application context on the first isNetworkAvailable call and reused
     * afterwards.
     */
    private ConnectivityManager connectivityManager = null;
    // the data sync foreground service may run for at most 5 hours (in ms)
    private final Map<ForegroundServiceTypes, ForegroundServiceRuntimeInfo> foregroundServiceRuntimeInfos = Map.of(
            ForegroundServiceTypes.DataSync, new ForegroundServiceRuntimeInfo(18000000L));

    /**
     * Sizes the drawer from the level chosen by getNavigationDrawerWidthLevel. For example, a 1080
     * px screen with a 150 px toolbar is Intermediate and gets 1080 - 75 = 1005 px.
     */
    public void setNavigationDrawerWidth(Activity activity, View drawer) {

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
        int toolbarHeight = getToolbarHeight(activity);
        int screenWidth = getScreenWidth(activity);
        oTD.eDrawerWidthLevels drawerWidthLevel = getNavigationDrawerWidthLevel(activity);
        switch (drawerWidthLevel) {
            case Minimal -> params.width = toolbarHeight * 7;
            case Intermediate -> params.width = screenWidth - ((int) Math.round(toolbarHeight * 0.5));
            case FullScreen -> params.width = screenWidth;
        }
        // Setting the params back on the view is what applies the new width.
        drawer.setLayoutParams(params);
    }

    public void setNavigationDrawerWidth(Activity activity, int drawerResID) {
        setNavigationDrawerWidth(activity, activity.findViewById(drawerResID));
    }

    /**
     * Minimal when the screen is at least eight toolbar heights wide, otherwise Intermediate when
     * the width minus 0.4 toolbar heights still reaches six heights, else FullScreen. With a 150
     * px toolbar: 1200 px or more is Minimal, 1080 px gives 1020 >= 900 so Intermediate, and 900
     * px gives 840 < 900 so FullScreen.
     */
    public oTD.eDrawerWidthLevels getNavigationDrawerWidthLevel(Activity activity) {
        int toolbarHeight = getToolbarHeight(activity);
        int screenWidth = getScreenWidth(activity);
        if (screenWidth >= toolbarHeight * 8)
            return oTD.eDrawerWidthLevels.Minimal;
        else {
            if (screenWidth - (0.4 * toolbarHeight) >= toolbarHeight * 6)
                return oTD.eDrawerWidthLevels.Intermediate;
            else
                return oTD.eDrawerWidthLevels.FullScreen;
        }
    }

    @SuppressLint("PrivateResource")
    @Px
    public int getToolbarHeight(@NotNull Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    @Px
    public int getScreenWidth(@NotNull Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Unlike the pixel getters, the DP values come from the current Configuration rather than the
     * display metrics.
     */
    public int getScreenWidthInDP(@NotNull Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    @Px
    public int getScreenHeight(@NotNull Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public int getScreenHeightInDP(@NotNull Context context) {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    public int getSmallestWidthInDP(@NotNull Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * A smallest width of 600 dp or more counts as a tablet in either orientation.
     */
    public boolean isTablet(@NotNull Context context) {
        return getSmallestWidthInDP(context) >= 600;
    }

    /**
     * Waits 100 ms and reads the window token inside the delay, so a view that is detached by then
     * (null token) is skipped; a null view does nothing at all.
     */
    public void hideKeyboard(@NotNull Context context, View view) {
        if (view != null) {
            view.postDelayed(() -> {
                IBinder inputSessionToken = view.getWindowToken();
                if (inputSessionToken != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputSessionToken, 0);
                }
            }, 100);
        }
    }

    /**
     * Only acts when no hardware keyboard is reported. Focus is requested first because the input
     * method shows for the focused view, the show call is deferred 100 ms, and SHOW_IMPLICIT marks
     * the request as implicit rather than forced.
     */
    public void showKeyboard(@NotNull Context context, @NotNull View view) {
        if (!isHardwareKeyboardAvailable(context)) {
            if (!view.hasFocus())
                view.requestFocus();
            view.postDelayed(() ->
                            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT),
                    100
            );
        }
    }

    /**
     * QWERTY and 12-key configurations count as hardware keyboards; any other value, including
     * none or undefined, does not.
     */
    public boolean isHardwareKeyboardAvailable(@NotNull Context context) {
        int keyboard = context.getResources().getConfiguration().keyboard;
        return (keyboard == Configuration.KEYBOARD_QWERTY) || (keyboard == Configuration.KEYBOARD_12KEY);
    }

    /**
     * True only for an active network that is connected and, when onlyOnWiFi is set, of Wi-Fi
     * type; a null active network means offline.
     */
    public boolean isNetworkAvailable(@NotNull Context context, boolean onlyOnWiFi) {
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null)
                && activeNetwork.isConnected()
                && (!onlyOnWiFi || (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI));
    }

    public boolean isNetworkAvailable(@NotNull Context context) {
        return isNetworkAvailable(context, false);
    }

    /**
     * Shows a long toast when offline; any exception from building or showing it is swallowed so
     * the result is still returned.
     */
    public boolean isNetworkAvailableWithToast(@NotNull Context context) {
        boolean networkAvailable = isNetworkAvailable(context);
        if (!networkAvailable) {
            try {
                Toast.makeText(context, R.string.toast_NoInternet, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        }

        return networkAvailable;
    }

    /**
     * Presence is tested by asking for package info and treating NameNotFoundException as not
     * installed.
     */
    public boolean isPackageInstalled(@NotNull Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns -1 when the package is not found, keeping a missing package apart from any real
     * version code.
     */
    public int getPackageVersion(@NotNull Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public int getApplicationVersion(@NotNull Context context) {
        return getPackageVersion(context, context.getPackageName());
    }

    /**
     * A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used
     * instead of a string resource.
     */
    public String getApplicationName(@NotNull Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Falls back to an empty string if the own package cannot be looked up.
     */
    public String getApplicationVersionName(@NotNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * When oT.countStringInString reports more than two dots, the last segment is dropped, e.g.
     * x.y.z.dev becomes x.y.z; otherwise the name is returned as is.
     */
    public String getApplicationPackageNameWithoutFlavor(@NotNull Context context) {
        String packageName = context.getPackageName();
        if (oT.countStringInString(packageName, ".") > 2)
            return packageName.substring(0, packageName.lastIndexOf("."));
        return packageName;
    }

    /**
     * Decided only by the package name suffix: .dev is Development, .phd is PhD, anything else
     * Default.
     */
    public DeviceEnum.FlavorType getApplicationFlavor(@NotNull Context context) {
        if (context.getPackageName().endsWith(".dev"))
            return DeviceEnum.FlavorType.Development;
        else if (context.getPackageName().endsWith(".phd"))
            return DeviceEnum.FlavorType.PhD;
        else
            return DeviceEnum.FlavorType.Default;

    }

    /**
     * On Android R and later the initiating package is preferred, with the installing package as
     * fallback; earlier versions use getInstallerPackageName. Null or blank results and any
     * exception all end as "unknown", the exception being recorded first.
     */
    public String getApplicationInstallationSource(@NotNull Context context) {
        String installationSource = "unknown";
        try {
            final String packageName = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                installationSource = installSourceInfo.getInitiatingPackageName();
                if ((installationSource == null) || installationSource.isBlank())
                    installationSource = installSourceInfo.getInstallingPackageName();
            } else
                installationSource = packageManager.getInstallerPackageName(packageName);

            if ((installationSource == null) || installationSource.isBlank()) installationSource = "unknown";
        } catch (Exception ex) {
            oT.Logging.recordException(ex);
            installationSource = "unknown";
        }

        return installationSource;
    }

    /**
     * Registers a high-importance channel with lights enabled under the ID from
     * getDefaultNotificationChannelID; the NotificationChannel API needs Android 8.0 (API 26) or
     * later.
     */
    public void setupNotificationChannel(@NotNull Context context) {
        NotificationChannel notificationChannel = new NotificationChannel(getDefaultNotificationChannelID(), context.getString(R.string.NotificationChannel_name), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    public String getDefaultNotificationChannelID() {
        return "AviaDefaultNotificationChannel";
    }

    public boolean checkDeviceHasGPS(@NotNull Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Scans every running service the system reports, using Integer.MAX_VALUE as the limit, and
     * matches on the fully qualified class name.
     */
    public boolean isServiceRunning(@NotNull Context context, @NotNull Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Explicit Day or Night preferences override the system setting; only Auto reads the night bit
     * of the current uiMode.
     */
    public boolean isUiNightMode(@NotNull Context context) {
        switch (getDayNightMode(context)) {
            case Day:
                return false;
            case Night:
                return true;
            default:  //Auto
                return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /**
     * Reads pref_dayNightMode from the default shared preferences; a missing or unknown value
     * falls back through DayNightModes.fromString.
     */
    public DeviceEnum.DayNightModes getDayNightMode(@NotNull Context context) {
        return DeviceEnum.DayNightModes.fromString(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_dayNightMode", oTD.Preferences.Defaults.DayNightMode));
    }

    /**
     * Maps the stored preference onto AppCompat's process-wide default night mode: Day to
     * MODE_NIGHT_NO, Night to MODE_NIGHT_YES, Auto to MODE_NIGHT_FOLLOW_SYSTEM.
     */
    @SuppressLint("SwitchIntDef")
    public void updateDayNightUi(@NotNull Context context) {
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        switch (getDayNightMode(context)) {
            case Day:
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case Night:
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            case Auto:
                nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
        }

        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    /**
     * Auto mode is offered only on Android P (API 28) and later; DayNightModes.deviceDefault uses
     * this to pick its default.
     */
    public boolean isDayNightAutoAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Returns false and logs a warning when the start throws, instead of letting the exception
     * propagate.
     */
    public boolean startForegroundService(@NonNull Context context, Intent intent){

        try {
            context.startForegroundService(intent);
        } catch (Exception ex) {
            oT.Logging.log(Log.WARN, "Failed to start foreground service.", ex);
            return false;
        }
        return true;
    }

    /**
     * Charges the time since the last recorded start against the budget, then either records a new
     * start (onStart) or clears it. Only a start reports the budget check; a stop always returns
     * true, as does any type without an entry. With the 5 h DataSync budget: a start followed by a
     * stop after 2 h leaves 3 h, so the next start is allowed. A second start without a stop
     * charges the elapsed interval before restarting it.
     */
    public synchronized boolean trackForegroundServiceRuntime(ForegroundServiceTypes serviceType, boolean onStart){
        ForegroundServiceRuntimeInfo runtimeInfo = foregroundServiceRuntimeInfos.get(serviceType);
        if(runtimeInfo == null)
            return true;

        boolean serviceAllowedToRun = true;
        Date now = oT.DateTime.getUTCdatetimeAsDate();
        if(runtimeInfo.lastStartTime != null)
            runtimeInfo.remainingRuntime -= now.getTime() - runtimeInfo.lastStartTime.getTime();

        if(onStart){
            runtimeInfo.lastStartTime = now;
            serviceAllowedToRun = runtimeInfo.remainingRuntime > 0;
        } else
            runtimeInfo.lastStartTime = null;

        return serviceAllowedToRun;
    }

    /**
     * Clamps at 0 because remainingRuntime goes negative once a run outlasts its budget; a type
     * without an entry reports 0.
     */
    public synchronized long remainingForegroundServiceRuntime(ForegroundServiceTypes serviceType){
        ForegroundServiceRuntimeInfo runtimeInfo = foregroundServiceRuntimeInfos.get(serviceType);
        if(runtimeInfo == null)
            return 0;
        return Math.max(0, runtimeInfo.remainingRuntime);
    }

    /**
     * Refills every budget to its maximum and forgets any open start, so time from a run in
     * progress is not charged after the reset.
     */
    public synchronized void resetForegroundServiceRuntimes(){
        foregroundServiceRuntimeInfos.forEach((serviceType, runtimeInfo) -> {
            runtimeInfo.remainingRuntime = runtimeInfo.maxRuntime;
            runtimeInfo.lastStartTime = null;
        });
    }

    public enum ForegroundServiceTypes{
        DataSync
    }
    /**
     * Budget state for one service type; lastStartTime is non-null while a run is open, and the
     * fields are read and changed by the synchronized budget methods.
     */
    private static class ForegroundServiceRuntimeInfo{
        public ForegroundServiceRuntimeInfo(long maxRuntime){
            this.maxRuntime = maxRuntime;
            this.remainingRuntime = maxRuntime;
        }
        Date lastStartTime = null;
        final long maxRuntime;
        long remainingRuntime;
    }
}
