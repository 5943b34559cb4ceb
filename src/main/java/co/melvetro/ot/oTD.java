/*
 * Gathers definitions used across the library: callback interfaces, enums, fixed numeric IDs,
 * preference keys with their defaults, and relative storage paths built from one root directory.
 * The data classes are small holders. LocationCache snapshots a Location and rebuilds one on
 * demand. AtmosphereDeviation, AtmosphereDefinition and clsAtmosphere form an inheritance chain in
 * which each level adds fields and adds their bytes to sizeOf. clsSatelliteCollection counts and
 * filters clsSatellite entries by constellation and by fix use. All static fields are final, so
 * the only changing state is in objects that callers create.
 */
package co.melvetro.ot;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.view.View;

import androidx.core.graphics.Insets;

import co.melvetro.ot.device.DeviceEnum;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GeoEnum;
import co.melvetro.ot.utilities.SizeOf;

import java.io.InputStream;
import java.util.ArrayList;

public class oTD
{
    //####################################################################################################################
    //   Interfaces
    //####################################################################################################################
    // interface for managing the migration of settings
    public interface IMigrateSettings
    {
        /**
         * Implementations report a level number through getMigrationLevel and perform their
         * settings change in migrate, which receives a Context.
         */
        public int getMigrationLevel();
        public void migrate(Context context);
    }
    // interface for getting value of a property
    public interface Query<T>
    {
        public T get();
    }
    //interface for getting value of a field
    public interface FieldReader<T1, T2>
    {
        /**
         * Maps an object of type T1 to one of its values of type T2, so callers can pass field
         * access around as a lambda.
         */
        public T2 readField(T1 object);
    }
    // interface for setting value of a property/field
    public interface fieldSetter
    {
        public void set();
    }
    // interface for getting value of a property/field
    public interface fieldGetter<TField>
    {
        public TField get();
    }
    //for making an action with a view
    public interface DoWithViewAction
    {
        public void doAction(View view);
    }
    public interface OnActionCompletedListener { void onActionCompleted(); }
    /**
     * Uses the same method name as OnActionCompletedListener, but adds a flag saying whether the
     * action succeeded.
     */
    public interface OnSuccessCompletedListener { void onActionCompleted(boolean bSuccess); }
    public interface OnTextInputAlertListener{
        boolean onConfirm(Context context, String TextInput);
        void onCancel(Context context);
    }
    public interface OnCheckboxAlertButtonClick{
        void OnClick(boolean bChecked);
    }
    public interface OnProgressUpdateListener{ void OnProgressUpdated(double Progress); }
    public interface OnPrivacyConsentGrantedListener{ void OnPrivacyConsentGranted(boolean bGranted); }

    // interface for getting informed when address of a location is available
    public interface onAddressRetrievedListener{ void onAddressRetrieved(Address adr); }

    // network
    public interface OnNetworkRequestComplete
    {
        public void onRequestComplete(int StatusCode, String ResponseText);
    }
    public interface OnNetworkRequestListener
    {
        public void onRequestReady(int StatusCode, InputStream inputStream);
    }
    /**
     * Reports both address families in one callback, so a listener receives IPv6 and IPv4
     * availability together.
     */
    public interface OnIPv6CheckCompleteListener { void onIPv6CheckComplete(boolean bHasIPv6, boolean bHasIPv4); }

    // file IO
    public interface OnReadNewLineListener{ void onReadNewLine(String line); }
    public interface OnApplyInsets {void applyInsets(Insets insets); }
    public enum eDrawerWidthLevels { FullScreen, Intermediate, Minimal }

    public enum sortDirections {ascending, descending}





    //####################################################################################################################
    //   Enumerations
    //####################################################################################################################
    public enum eAskForAccountMode{ AlwaysAsk, AskFirstTime, NeverAsk }
    public enum eLocationModes { NetworkOnly, HighPerformance, GPS_Only }
    public enum eUnitType { Length, Speed, Volume, VolumeFlow, Mass, MassFlow, Density, Pressure, Temperature }





    //####################################################################################################################
    //   Classes
    //####################################################################################################################
    public static class NotificationIDs{
        /**
         * The two notification IDs differ, so posting one does not replace the other.
         */
        public static final int DownloadManagerServiceNotification = 10001;
        public static final int DownloadManagerFinished = 10002;
    }
    public static class Preferences{
        /**
         * These are preference keys. AllowAnimations, DayNightMode, CoordsFormat and
         * Privacy_SendUsageStatistics have a same-named entry in Defaults, while
         * DeveloperSettings, resetHints and Privacy_RevokeConsent have none.
         */
        public static class IDs{
            public static final String DeveloperSettings = "pref_developerSettings";
            public static final String AllowAnimations = "pref_allowAnimations";
            public static final String DayNightMode = "pref_dayNightMode";
            public static final String resetHints = "pref_resetHints";
            public static final String CoordsFormat = "pref_CoordsFormat";
            public static final String Privacy_RevokeConsent = "pref_revokePrivacyConsent";
            public static final String Privacy_SendUsageStatistics = "pref_SendUsageStatistics";
        }
        public static class Defaults{
            public static final boolean AllowAnimations = true;
            /**
             * The default day/night mode is kept as the String form of DeviceEnum's device default
             * rather than as the enum value itself.
             */
            public static final String  DayNightMode = DeviceEnum.DayNightModes.deviceDefault().toString();
            /**
             * Unlike DayNightMode, the coordinates format default stays an enum value.
             */
            public static final GeoEnum.eCoordsFormats CoordsFormat = GeoEnum.eCoordsFormats.DegreesMinutes;
            public static final boolean Privacy_SendUsageStatistics = false;
        }
    }
    public static class ActivityResultCodes{
        public static final int HasResultData = 100300;
    }
    public static class ActivityRequestCodes{
        /**
         * AccountHandler launches the account chooser with this code, and handleActivityResult
         * acts only on results that carry it. It differs from the permission request codes 42001
         * and 42002.
         */
        public static final int AccountPicker = 42100;
    }
    public static class PermissionRequestCodes{
        public static final int AccessFineLocation = 42001;
        public static final int PostNotifications = 42002;
    }
    public static class Cloud {
        public static final String sDefaultPrivacyPolicyURL = "app.example/PrivacyPolicy.html";
    }
    public static class Directories{
        /**
         * Every directory ends with a slash and sits under mainDir, so names join by plain
         * concatenation. For example, UserAccount becomes oT/Account/user_account.conf.
         */
        public static final String mainDir = "oT/";
        public static final String Hints = mainDir + "Hints/";
        public static final String Account = mainDir + "Account/";
        public static final String Export = mainDir + "Export/";
        public static final String DownloadManager = mainDir + "DownloadManager/";
    }
    public static class Filenames{
        /**
         * Contains the literal token {id}, and nothing in this class replaces it.
         */
        public static final String HintDummy = Directories.Hints + "{id}.conf";
        /**
         * AccountHandler reads and writes the stored account name through this path.
         */
        public static final String UserAccount = Directories.Account + "user_account.conf";
        public static final String FirstLaunchPassedFlag = Directories.mainDir +   "first_launch_flag.conf";
        public static final String LastSupportedVersionHint = Directories.mainDir +   "last_supported_version.conf";
        public static final String DeveloperSettingsEnabled = Directories.mainDir +   "developer_settings.conf";
        public static final String EndOfSupportNoticeShown = Directories.mainDir +  "end_of_support_notice_shown.conf";
        public static final String RecommendationLastAsked = Directories.mainDir +  "recommendation_last_asked.conf";
        public static final String PrivacyConsentGiven = Directories.mainDir +  "privacy_consent_given.conf";
        public static final String MigrateSettingsAppLevel = Directories.mainDir +  "migrate_settings_app_level.conf";

        /**
         * Download manager files live under DownloadManager. The counter file uses .conf, while
         * the reference, status and settings caches use .json.
         */
        public static final String DownloadReferenceMaxUsed = Directories.DownloadManager +  "max_used_download_reference.conf";
        public static final String DownloadReferencesStore = Directories.DownloadManager +    "download_references_store.json";
        public static final String DownloadReferencesFinished = Directories.DownloadManager +    "download_references_reported.json";
        public static final String DownloadStatus = Directories.DownloadManager +  "download_status.json";
        public static final String DownloadServiceSettingsCache = Directories.DownloadManager +  "download_service_settings_cache.json";

        public static final String EasyLocationCache = Directories.mainDir +  "easylocation_cache.json";
    }
    /**
     * Holds a copy of a Location's position, motion and accuracy values. All fields are final
     * except geoid_correction, which callers may change after construction.
     */
    public static class LocationCache{
        private final Coordinates coords;
        private final double altitude;
        private final float speed;
        private final float bearing;
        private final float SigmaHorrizontal;
        private final float SigmaVertical;
        private final float SigmaSpeed;
        public double geoid_correction;
        /**
         * Coordinates are taken from the Location through the Coordinates constructor and read
         * back as lat and lng in getLocation. getVerticalAccuracyMeters and
         * getSpeedAccuracyMetersPerSecond need Android API level 26 or later.
         */
        public LocationCache(double Geoid_Correction, Location location){
            geoid_correction = Geoid_Correction;
            coords = new Coordinates(location);
            altitude = location.getAltitude();
            speed = location.getSpeed();
            bearing = location.getBearing();
            SigmaHorrizontal = location.getAccuracy();
            SigmaVertical = location.getVerticalAccuracyMeters();
            SigmaSpeed = location.getSpeedAccuracyMetersPerSecond();
        }
        public Location getLocation(){
            // The rebuilt Location uses the provider name Cache and carries no timestamp, elapsed
            // realtime or extras, because those values are not captured.
            Location location = new Location("Cache");
            location.setLatitude(coords.lat());
            location.setLongitude(coords.lng());
            location.setAltitude(altitude);
            location.setSpeed(speed);
            location.setBearing(bearing);
            location.setAccuracy(SigmaHorrizontal);
            location.setVerticalAccuracyMeters(SigmaVertical);
            location.setSpeedAccuracyMetersPerSecond(SigmaSpeed);
            return location;
        }
    }
    /**
     * A mutable box: a lambda can change val even though the captured holder variable itself must
     * stay effectively final.
     */
    public static class RefrenceHolder<T>{
        public T val;
        public RefrenceHolder(T value){ val = value; }
    }
    /**
     * Every constructor leaves the inherited QNH at 101325, the no-argument one through the
     * superclass defaults and the full one by passing p_0. The full constructor also sets the
     * inherited trueAltitude to the same value as H, unclamped, because it uses the three-argument
     * superclass constructor.
     */
    public static class clsAtmosphere extends AtmosphereDefinition implements SizeOf {

        //variables
        public double H;
        public double T;
        public double T_ISA;
        public double rho;
        public double p;
        public double a;

        //Constants
        public static final double T_0 = 288.15;
        /**
         * Together with T_0 above, p_0 and rho_0 are the International Standard Atmosphere
         * sea-level temperature in kelvin, pressure in pascals and density in kilograms per cubic
         * metre.
         */
        public static final double p_0 = 101325;
        public static final double rho_0 = 1.225;

        //Constructor
        public clsAtmosphere(){}
        public clsAtmosphere(clsAtmosphere atm){
            // Passes the source's own fields, including the inherited T_Dev, to the full
            // constructor, so trueAltitude is rebuilt from atm.H.
            this(atm.H, atm.T, atm.T_ISA, atm.T_Dev, atm.rho, atm.p, atm.a);
        }
        public clsAtmosphere(double altitude, double temperature, double T_ISA, double T_Dev, double rho, double pressure, double speedOfSound){
            super(p_0, T_Dev, altitude);
            this.H = altitude;
            this.T = temperature;
            this.T_ISA = T_ISA;
            this.rho = rho;
            this.p = pressure;
            this.a = speedOfSound;
        }

        /**
         * Adding 16 bytes from AtmosphereDeviation and 8 from AtmosphereDefinition gives a total
         * of 16 + 8 + 48 = 72.
         */
        @Override
        public int sizeOf() {
            // six double fields
            return super.sizeOf() + 48;
        }
    }
    public static class AtmosphereDeviation implements SizeOf{
        public final double QNH;
        public final double T_Dev;

        /**
         * The default deviation is a QNH of 101325, equal to p_0, with no temperature offset.
         */
        public AtmosphereDeviation(){this(101325.0, 0);}
        public AtmosphereDeviation(double QNH, double Deviation_T){
            this.QNH = QNH;
            T_Dev = Deviation_T;
        }
        public AtmosphereDeviation(AtmosphereDeviation source){
            this.QNH = source.QNH;
            this.T_Dev = source.T_Dev;
        }

        /**
         * This base value of 16 starts the sum that each subclass adds to.
         */
        @Override
        public int sizeOf() {
            // two double fields
            return 16;
        }
    }
    public static class AtmosphereDefinition extends AtmosphereDeviation implements SizeOf{
        public final double trueAltitude;

        public AtmosphereDefinition(){
            super();
            this.trueAltitude = 0;
        }
        public AtmosphereDefinition(double QNH, double Deviation_T, double TrueAltitude){
            super(QNH, Deviation_T);
            this.trueAltitude = TrueAltitude;
        }
        public AtmosphereDefinition(AtmosphereDeviation deviation, double trueAltitude){
            super(deviation);
            // Only this constructor caps the altitude at 11e3, so 12000 becomes 11000 while 5000
            // stays 5000. The three-argument constructor stores its value unchanged.
            this.trueAltitude = Math.min(trueAltitude, 11e3);
        }

        @Override
        public int sizeOf() {
            // one double field
            return super.sizeOf() + 8;
        }
    }
    /**
     * Each count walks the whole list on every call and nothing is cached, so changes to
     * satellites show up at once.
     */
    public static class clsSatelliteCollection{
        public ArrayList<clsSatellite> satellites = new ArrayList<>();
        public int getUsedInFixCount(){
            int count = 0;
            for(clsSatellite sat:satellites)if(sat.usedInFix)count++;
            return count;
        }
        public int getUsedInFixCount(eGnssConstellation constellation){
            int count = 0;
            for(clsSatellite sat:satellites)if(sat.usedInFix && sat.constellation == constellation)count++;
            return count;
        }
        public ArrayList<clsSatellite> getSatellites(eGnssConstellation constellation){
            // The local list shadows the field, which is why the loop uses this.satellites. The
            // result is a new list holding the same clsSatellite objects, so edits to an entry
            // reach the collection.
            ArrayList<clsSatellite> satellites = new ArrayList<>();
            for(clsSatellite sat:this.satellites)if(sat.constellation == constellation)satellites.add(sat);
            return satellites;
        }
    }
    /**
     * All fields are public and mutable, so usedInFix can change after an entry is added, and the
     * counts follow that change.
     */
    public static class clsSatellite{
        public eGnssConstellation constellation;
        public int ID;
        public float SignalToNoise;
        public boolean usedInFix;
        public clsSatellite(eGnssConstellation constellation, int ID, float SignalToNoise, boolean usedInFix){
             this.constellation = constellation;
             this.ID = ID;
             this.SignalToNoise = SignalToNoise;
             this.usedInFix = usedInFix;
        }
    }
    public enum eGnssConstellation { GPS, GLONASS, Galileo, Beidou, SBAS, QZSS, Unknown }



    //####################################################################################################################
    //   Local definitions
    //####################################################################################################################
    public static final String LOG_TAG = "oT";
}
