/*
 * Runs the main map screen. onCreate builds the layout, stacks three aggregate tile overlays, the
 * highlights overlay and the location overlay on the map view, and wires up the route drawer and
 * head-up controls before it refreshes the active route. The lifecycle callbacks come in pairs:
 * onStart/onStop add and remove the download and sync listeners, onResume/onPause start and stop
 * location and traffic listening and save the viewport and route, and onDestroy removes what
 * setUpMap registered. Other screens are started with request codes, and onActivityResult
 * dispatches their results by code to refresh the route UI, reload settings, swap tile sources or
 * set highlights. Most settings, sync and download events are handled by clearing an overlay's
 * memory cache so that its tiles are drawn again.
 */
package com.caldevan.aviamap;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import co.melvetro.aip.airspace.Airspace;
import co.melvetro.api.sync.SyncListener;
import co.melvetro.ot.core.clsPermissions;
import co.melvetro.ot.downloadmanager.DownloadReferencesStore;
import co.melvetro.ot.downloadmanager.DownloadTask;
import co.melvetro.ot.downloadmanager.OnDownloadReceivedListener;
import co.melvetro.mapboxsdk.overlay.Marker;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.ot.geometry.Line3D;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.acmodel.ui.AircraftsActivity;
import com.caldevan.aviamap.databinding.ActivityMainBinding;
import com.caldevan.aviamap.databinding.ViewDrawerAutoRouteBinding;
import com.caldevan.aviamap.databinding.ViewDrawerRouteInfoBinding;
import com.caldevan.aviamap.map.MelvetroTileSource;
import com.caldevan.aviamap.map.WorldMap;
import com.caldevan.aviamap.map.extensions.AggregateTilesOverlay;
import com.caldevan.aviamap.map.extensions.JoinedTileProviderListener;
import com.caldevan.aviamap.map.extensions.MapListener;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.map.manager.MapDownloadStatus;
import com.caldevan.aviamap.map.manager.MapDownloader;
import com.caldevan.aviamap.map.manager.MapManagerActivity;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.map.overlay.AirspacesOverlay;
import com.caldevan.aviamap.map.overlay.HighlightsOverlay;
import com.caldevan.aviamap.map.overlay.LocationOverlay;
import com.caldevan.aviamap.map.overlay.TerrainOverlay;
import com.caldevan.aviamap.map.overlay.TrafficOverlay;
import com.caldevan.aviamap.map.overlay.UserWaypointsOverlay;
import com.caldevan.aviamap.map.overlay.WeatherOverlay;
import com.caldevan.aviamap.phdsurvey.PhDSurvey;
import com.caldevan.aviamap.phdsurvey.PhdSurveyState;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.route.autorouter.AutoRouterActivity;
import com.caldevan.aviamap.route.mainscreen.RouteLocationInterface;
import com.caldevan.aviamap.route.mainscreen.WaypointDrawerListAdapter;
import com.caldevan.aviamap.route.manager.RouteManagementActivity;
import com.caldevan.aviamap.route.planning.RouteQuickSettingsActivity;
import com.caldevan.aviamap.route.planning.RoutePlanningActivity;
import com.caldevan.aviamap.route.verify.VerifyRouteDialog;
import com.caldevan.aviamap.route.verify.VerifyRouteView;
import com.caldevan.aviamap.settings.SettingsActivity;
import com.caldevan.aviamap.terrain.TerrainSettings;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.LocationHandling;
import com.caldevan.aviamap.util.Migrations;
import com.caldevan.aviamap.util.Promotions;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.views.profile.ProfileView;
import com.caldevan.aviamap.waypoints.dialog.WaypointDialogActivity;
import com.caldevan.aviamap.waypoints.user.UserWaypointsLocationInterface;
import com.caldevan.aviamap.weather.WeatherManager;
import com.caldevan.aviamap.weather.WeatherSettings;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The moving map: base map, data, AIP, traffic and highlight overlays, the active route with its
 * drawer and head-up views, and the location. Start duties (privacy consent, licence, settings
 * migration, update check, promotions, survey) run from here.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Shares one branch of onActivityResult with route planning and route settings, so all three
     * results pass through handleWaypointDialogResult.
     */
    private static final int REQUEST_CODE_WAYPOINT_DIALOG = 1000; //used by MapListener and Route.getIntentForLeg callers
    /**
     * onActivityResult dispatches only on these numbers, so the codes must stay distinct; two
     * screens sharing a code would get each other's result handling.
     */
    private static final int REQUEST_CODE_SEARCH = 1;
    private static final int REQUEST_CODE_ROUTE_MANAGEMENT = 2;
    private static final int REQUEST_CODE_MAPS = 3;
    private static final int REQUEST_CODE_SETTINGS = 4;
    private static final int REQUEST_CODE_ROUTE_PLANNING = 5;
    private static final int REQUEST_CODE_AUTO_ROUTER = 6;
    private static final int REQUEST_CODE_AIRCRAFT = 7;
    private static final int REQUEST_CODE_ROUTE_SETTINGS = 8;

    /**
     * Stays null until onCreate inflates the layout; every setup method and handler below reaches
     * its views through it.
     */
    public ActivityMainBinding ui = null;
    /**
     * Both drawer bindings are inflated in setUpDrawer; the route info view becomes a
     * non-selectable footer of the waypoint list.
     */
    public ViewDrawerRouteInfoBinding uiRouteInfo;
    public ViewDrawerAutoRouteBinding uiDrawerAutoRoute;
    /**
     * Same view as ui.mapview, assigned at the start of setUpMap.
     */
    public MapView mapView;

    public AggregateTilesOverlay aggregateTilesOverlay;     //terrain and weather, cached on disk
    public AggregateTilesOverlay aggregateAIPOverlay;       //airspaces, airports and user waypoints
    /**
     * This overlay is built with a null tile provider listener, so traffic redraws never show the
     * generating-tiles indicator.
     */
    public AggregateTilesOverlay aggregateFastTilesOverlay; //traffic, redrawn often
    public LocationOverlay locationOverlay;
    public UserWaypointsOverlay userWaypointsOverlay;
    /**
     * Kept in fields so reloadSettings can reload traffic settings and onDestroy can detach and
     * unregister these overlays.
     */
    private TrafficOverlay trafficOverlay;
    private HighlightsOverlay highlightsOverlay;

    /**
     * Created in onCreate before the map, drawer and head-ups are set up, because the handlers
     * installed there call into these objects.
     */
    public LocationHandling locationHandling;
    public RouteLocationInterface routeLocationInterface;
    public UserWaypointsLocationInterface userWaypointsLocationInterface;
    /**
     * Backs the drawer's waypoint list; the drag and swipe handlers in setUpDrawer change the
     * route through it.
     */
    public WaypointDrawerListAdapter WaypointAdapter;

    /** While set, tracking that was stopped by moving the map resumes when the gesture ends. */
    public boolean lockTracking = false;

    /**
     * Always this activity; held in a field so lambdas and anonymous classes can pass it without
     * qualifying this.
     */
    private MainActivity context;
    /**
     * Set in onCreateOptionsMenu; while it is null, the main menu setters below do nothing.
     */
    private Menu menu = null;
    /**
     * Synced in onPostCreate and onConfigurationChanged, and given the first chance at every
     * options item in onOptionsItemSelected.
     */
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Folders are created and settings migrated first, because setUpHeadUp later reads a file
        // under settings/.
        oT.setupFolders(context);
        for (String folder : new String[]{"routes/", "settings/", "phd/"}) oT.IO.createDirectory(context, folder);
        Migrations.migrateSettings(context);
        Data.Sync.setContextForAutoSync(context);
        AircraftTools.addMissingAircraftModel(context, null);

        // The binding must be inflated and set as content before setUpMap, setUpDrawer and
        // setUpHeadUp, which all reach views through ui.
        ui = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(ui.getRoot());
        setSupportActionBar(ui.toolbar);
        // Ties the toolbar's drawer icon to the drawer layout; adding it as a drawer listener lets
        // the icon follow the drawer opening and closing.
        drawerToggle = new ActionBarDrawerToggle(this, ui.drawerLayout, ui.toolbar, R.string.drawer_open, R.string.drawer_close);
        ui.drawerLayout.addDrawerListener(drawerToggle);

        locationHandling = new LocationHandling(context);
        routeLocationInterface = new RouteLocationInterface(context);
        userWaypointsLocationInterface = new UserWaypointsLocationInterface(context);

        // updateMapTileSources clears the memory caches of overlays that setUpMap creates, so it
        // has to run after this call.
        setUpMap();
        setUpDrawer();
        setUpHeadUp();

        updateMapTileSources();
        RouteTools.updateUIWithActiveRoute(context);

        // The licence check, promotions, survey and location permission request wait for the
        // consent callback, so they run only after the user answers the privacy prompt; location
        // updates start once permission is granted.
        oT.Legal.askForPrivacyConsent(context, R.string.privacy_consent, null, bSendStatistics -> {
            Tools.setSendStatisticsEnabled(context, bSendStatistics);
            Data.Licensing.validateLicense(context);
            Promotions.handlePromotions(context);
            PhDSurvey.ask(context, false);
            oT.Permissions.requestLocationPermission(context, true, R.string.permission_AccessLocation, new clsPermissions.OnDoWithPermissionListener() {
                @Override public void onPermissionGranted() { startLocationUpdates(); }
            });
        });
        // When the survey state changes the menu is rebuilt, so onCreateOptionsMenu can add or
        // drop the survey item; onDestroy sets the listener back to null.
        PhDSurvey.setListener(inProgress -> invalidateOptionsMenu());
        MapDownloader.checkForUpdates(context);
        Data.Weather.initAsync(context);
    }

    private void setUpMap() {
        mapView = ui.mapview;
        // One MapListener serves as both the view listener and a general map listener; map
        // rotation is passed to updateCompass.
        final MapListener mapListener = new MapListener(context);
        mapView.setMapViewListener(mapListener);
        mapView.addListener(mapListener);
        mapView.setOnMapOrientationChangeListener(this::updateCompass);

        // One "generating tiles" indicator for the overlays that render on disk.
        final JoinedTileProviderListener generatingTiles = new JoinedTileProviderListener(new AggregateTilesOverlay.TileProviderListener() {
            // Every view change is wrapped in runOnUiThread, so these callbacks may be invoked off
            // the main thread.
            @Override public void onStartGeneratingNewTiles() { runOnUiThread(() -> ui.GeneratingTilesContainer.setVisibility(View.VISIBLE)); }
            @Override public void onStoppedGeneratingNewTiles() { runOnUiThread(() -> ui.GeneratingTilesContainer.setVisibility(View.GONE)); }
            @Override public void onCountRemainingTilesChanged(int count) {
                // The {count} placeholder in the hint text is replaced by the number, e.g. a count
                // of 12 turns "{count} left" into "12 left".
                runOnUiThread(() -> ui.GeneratingTilesTextView.setText(getString(R.string.hint_Generating_Tiles).replace("{count}", String.valueOf(count))));
            }
            @Override public boolean includeMemoryTiles() { return true; }
        });

        // Terrain and weather render into one tile layer, and each disk-rendering overlay takes
        // its own listener from the joined one.
        aggregateTilesOverlay = new AggregateTilesOverlay(context, "Aggregated Data Overlay", mapView, generatingTiles.getNewListener(),
                new AggregateTilesOverlay.AggregateOverlayItem(new TerrainOverlay(context), true),
                new AggregateTilesOverlay.AggregateOverlayItem(new WeatherOverlay(context), true));
        // Orders this layer among the others set here with indexes 10, 20, 25 and 35; the location
        // overlay gets no index.
        aggregateTilesOverlay.setOverlayIndex(10);

        // Kept in a field and drawn inside the AIP aggregate, so a change to user waypoints is
        // shown by clearing aggregateAIPOverlay's memory cache, as several handlers below do.
        userWaypointsOverlay = new UserWaypointsOverlay(context);
        aggregateAIPOverlay = new AggregateTilesOverlay(context, "Aggregated AIP Overlay", mapView, generatingTiles.getNewListener(),
                new AggregateTilesOverlay.AggregateOverlayItem(new AirspacesOverlay(context), true),
                new AggregateTilesOverlay.AggregateOverlayItem(userWaypointsOverlay, false));
        aggregateAIPOverlay.setOverlayIndex(20);

        highlightsOverlay = new HighlightsOverlay(context);
        highlightsOverlay.setOverlayIndex(25);
        // Registering with the shared controller lets setHighlights calls from search and route
        // verification reach this overlay; onDestroy unregisters it.
        HighlightsOverlay.getController().register(highlightsOverlay);

        trafficOverlay = new TrafficOverlay(context);
        aggregateFastTilesOverlay = new AggregateTilesOverlay(context, "Aggregated Fast Overlay", mapView, null,
                new AggregateTilesOverlay.AggregateOverlayItem(trafficOverlay, false));
        aggregateFastTilesOverlay.setOverlayIndex(35);

        locationOverlay = new LocationOverlay(context);

        // The five overlays are added in this order: data, AIP, highlights, traffic, location.
        mapView.addOverlay(aggregateTilesOverlay);
        mapView.addOverlay(aggregateAIPOverlay);
        mapView.addOverlay(highlightsOverlay);
        mapView.addOverlay(aggregateFastTilesOverlay);
        mapView.addOverlay(locationOverlay);

        // The listener shows the disable-highlights button only while highlights are visible, and
        // the button clears them through the same controller.
        HighlightsOverlay.getController().addListener(highlightsListener);
        ui.pbDisableHighlights.setOnClickListener(v -> HighlightsOverlay.getController().disableHighlights());

        // Both settings listeners end in redrawDataOverlay; onDestroy removes them again.
        TerrainSettings.getInstance(context).addListener(terrainSettingsListener);
        WeatherSettings.getInstance(context).addListener(weatherSettingsListener);
    }

    /**
     * With map tiles selected the downloaded maps are shown, the online tiles filling the gaps;
     * otherwise the world map.
     */
    private void updateMapTileSources() {
        // Downloaded maps are used only when both conditions hold; if either fails, the world map
        // branch runs.
        if (MapSettings.getInstance(context).hasAnyTileSelected() && Data.Directories.isExternalStorageAvailable(context)) {
            mapView.setFallbackTileSource(MelvetroTileSource.getInstance(context));
            mapView.scanDirectoryForMbTiles(new File(Data.Directories.Maps(context, false)));
            DataTools.setCachedMapViewport(context);
        } else {
            WorldMap.setWorldMapTileSource(context, mapView);
            // Only the cached center is reused here, and the zoom is reset to 0.
            mapView.setCenter(DataTools.getCachedMapViewport(context).Center);
            mapView.setZoom(0);
        }
        // Both caches are cleared in either branch so the data and AIP layers render afresh over
        // the new base map.
        aggregateTilesOverlay.clearMemoryCache();
        aggregateAIPOverlay.clearMemoryCache();
    }

    private void setUpDrawer() {
        uiRouteInfo = ViewDrawerRouteInfoBinding.inflate(getLayoutInflater());
        uiDrawerAutoRoute = ViewDrawerAutoRouteBinding.inflate(getLayoutInflater());
        WaypointAdapter = new WaypointDrawerListAdapter(context);

        // The footer is added before setAdapter with isSelectable false, so the route info card is
        // never selected as a list row.
        ui.waypointsDrawer.waypointDrawerList.addFooterView(uiRouteInfo.getRoot(), null, false);
        ui.waypointsDrawer.waypointDrawerList.setAdapter(WaypointAdapter);
        // Dragging a row hands its old and new positions to the adapter, which reorders the route.
        ui.waypointsDrawer.waypointDrawerList.setDropListener((from, to) -> WaypointAdapter.move(from, to));
        // After the adapter removes the row, the location interface is told the same index and the
        // whole route UI is refreshed.
        ui.waypointsDrawer.waypointDrawerList.setRemoveListener(which -> {
            WaypointAdapter.remove(which);
            routeLocationInterface.OnWaypointWasRemoved(which);
            RouteTools.updateUIWithActiveRoute(context);
        });

        ui.waypointsDrawer.toolbarDrawer.inflateMenu(R.menu.menu_waypoints_drawer);
        ui.waypointsDrawer.toolbarDrawer.setOnMenuItemClickListener(this::onWaypointsMenuItemClick);

        // The results of route planning and quick settings return through onActivityResult and are
        // handled like a waypoint dialog result.
        uiRouteInfo.waypointDrawerAdvanced.setOnClickListener(v ->
                oT.startActivityForResult(context, new Intent(context, RoutePlanningActivity.class), REQUEST_CODE_ROUTE_PLANNING));
        uiRouteInfo.waypointDrawerVerify.setOnClickListener(v -> verifyRoute());
        uiRouteInfo.generalInfo.setEditIconVisible(true);
        uiRouteInfo.cardGeneralInfo.setOnClickListener(v ->
                oT.startActivityForResult(context, new Intent(context, RouteQuickSettingsActivity.class), REQUEST_CODE_ROUTE_SETTINGS));
        // The head-up verify button and the drawer's verify card open the same dialog.
        ui.pbVerifyRoute.setOnClickListener(v -> verifyRoute());
        uiDrawerAutoRoute.pbAutoRoute.setOnClickListener(v -> startAutoRouter());
    }

    private void setUpHeadUp() {
        // Both zoom buttons reuse one layout whose button is called pbZoomIn; the zoom-out copy
        // only gets a different icon.
        ui.headUpZoomOut.pbZoomIn.setImageResource(R.drawable.ic_zoom_out_white_24dp);
        ui.headUpZoomIn.pbZoomIn.setOnClickListener(v -> mapView.getController().zoomIn());
        ui.headUpZoomOut.pbZoomIn.setOnClickListener(v -> mapView.getController().zoomOut());
        // The initial visibility is read from the same file that the zoom controls menu item
        // toggles.
        showZoomControls(oT.readYN(context, "settings/headUp_showZoomControls.conf"));

        // While the position is tracked, a tap on the compass toggles heading tracking; otherwise
        // it turns the map back to north.
        ui.compass.getRoot().setOnClickListener(v -> {
            if (locationHandling.isTrackingEnabled()) locationHandling.switchHeadingTracking();
            else locationHandling.setHeadingNorth();
        });
        // Flips the lock flag and lets updateLockTracking mark the button.
        ui.pbLockTracking.setOnClickListener(v -> {
            lockTracking = !lockTracking;
            updateLockTracking();
        });

        ui.profileView.setListener(new ProfileView.Listener() {
            @Override public void onVisibilityChanged(boolean bNowVisible) {}
            @Override public void onClickCoordinates(Context c, ICoordinates coords) {
                mapView.getController().animateTo(new LatLng(coords.lat(), coords.lng()));
            }
            // getIntentForLeg can return null; then the tap does nothing, and otherwise the result
            // comes back as a waypoint dialog result.
            @Override public void onClickWaypoint(Context c, ProfileView.RouteWpInfo wp) {
                Intent intent = ActiveRoute.get(context).getIntentForLeg(context, wp.legIndex, true, false, false);
                if (intent != null) oT.startActivityForResult(context, intent, REQUEST_CODE_WAYPOINT_DIALOG);
            }
        });
    }

    /**
     * Both buttons are switched together; GONE also frees their layout space.
     */
    private void showZoomControls(boolean bShow) {
        ui.headUpZoomIn.getRoot().setVisibility(bShow ? View.VISIBLE : View.GONE);
        ui.headUpZoomOut.getRoot().setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon after the state is restored so it matches whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so download and sync callbacks arrive only while the activity is
        // started.
        oT.DownloadManager.handleOnStart(context, downloadListener);
        Data.Sync.addListener(syncListener);
        ui.weatherControl.onActivityOnStart();
        // Shows a map download result that was recorded while the activity was not started.
        showMapDownloadMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates restart only when permission is already granted; on first run the
        // consent callback starts them instead.
        if (oT.Permissions.isFineLocationPermissionGranted(context)) startLocationUpdates();
        // Traffic listening is on when the preference is unset, because the default is true.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_Traffic_Enabled", true))
            Data.GDL90Receiver.startListening();
        if (WeatherSettings.getInstance(context).isOverlayVisible())
            Data.Weather.updateWeatherDataAsync(context, false);
    }

    private void startLocationUpdates() {
        locationHandling.startLocationUpdates();
        locationHandling.showOrHideLocationHeadUp();
        routeLocationInterface.checkAutoEnableHeadUp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location and traffic are stopped and the viewport and active route saved each time the
        // activity leaves the foreground.
        locationHandling.stopLocationUpdates();
        Data.GDL90Receiver.stopListening();
        DataTools.saveMapViewport(context);
        ActiveRoute.getInstance(context).save(context);
    }

    @Override
    protected void onStop() {
        super.onStop();
        oT.DownloadManager.handleOnStop(context);
        Data.Sync.removeListener(syncListener);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate and setUpMap, then detaches the traffic
        // overlay and the map view.
        super.onDestroy();
        TerrainSettings.getInstance(context).removeListener(terrainSettingsListener);
        WeatherSettings.getInstance(context).removeListener(weatherSettingsListener);
        HighlightsOverlay.getController().removeListener(highlightsListener);
        HighlightsOverlay.getController().unregister(highlightsOverlay);
        PhDSurvey.setListener(null);
        trafficOverlay.onDetach(mapView);
        mapView.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial is reported with the permission-denied text.
        oT.Permissions.handleRequestLocationPermissionResult(context, R.string.permission_AccessLocation_denied, requestCode, permissions, grantResults);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // All three tile caches are trimmed at every level.
        aggregateTilesOverlay.trimMemory();
        aggregateAIPOverlay.trimMemory();
        aggregateFastTilesOverlay.trimMemory();
    }

    //region Menus
    @Override
    public boolean onCreateOptionsMenu(Menu mMenu) {
        // The menu is stored so the item setters below can find items after this point.
        menu = mMenu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        setVisibilityOfMainMenuItem(R.id.action_rate, Promotions.shouldShowRateAppButton(context));
        // The survey item is added in code with no id and opens the survey dialog when tapped; it
        // appears only while the survey is in progress.
        if (PhdSurveyState.getInstance(context).isInProgress())
            menu.add(PhDSurvey.getSurveyDialogTitle(context)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    .setOnMenuItemClickListener(item -> { PhDSurvey.showSurveyDialog(context, false); return true; });
        RouteTools.updateRouteDrawerMenuItems(context);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home icon first; if it consumes the item, no branch below
        // runs.
        if (drawerToggle.onOptionsItemSelected(item)) return true;
        final int id = item.getItemId();
        if (id == R.id.action_search_waypoint) {
            oT.startActivityForResult(context, new Intent(context, SearchWaypointActivity.class), REQUEST_CODE_SEARCH);
        } else if (id == R.id.action_route_management) {
            oT.startActivityForResult(context, new Intent(context, RouteManagementActivity.class), REQUEST_CODE_ROUTE_MANAGEMENT);
        } else if (id == R.id.action_manage_maps) {
            oT.startActivityForResult(context, new Intent(context, MapManagerActivity.class), REQUEST_CODE_MAPS);
        } else if (id == R.id.action_settings) {
            oT.startActivityForResult(context, new Intent(context, SettingsActivity.class), REQUEST_CODE_SETTINGS);
        } else if (id == R.id.action_manage_license) {
            Tools.startLicensingActivity(context);
        } else if (id == R.id.action_manage_aircrafts) {
            oT.startActivityForResult(context, new Intent(context, AircraftsActivity.class), REQUEST_CODE_AIRCRAFT);
        } else if (id == R.id.action_info) {
            startActivity(new Intent(context, InfoActivity.class));
        } else if (id == R.id.action_gnss_status) {
            startActivity(new Intent(context, GnssStatusActivity.class));
        } else if (id == R.id.action_rate) {
            oT.Intent.rateAppOnGooglePlay(context);
            Promotions.ratedApp(context);
        } else if (id == R.id.action_my_location) {
            // Without permission this branch only asks for it; tracking is not enabled by this
            // tap.
            if (oT.Permissions.isFineLocationPermissionGranted(context)) locationHandling.enableTracking();
            else oT.Permissions.requestLocationPermission(context, true, R.string.permission_AccessLocation, null);
        } else if (id == R.id.action_weather) {
            WeatherSettings ws = WeatherSettings.getInstance(context);
            // A trial is started unless weather is permanently licensed. The overlay can then be
            // toggled if it is showing or weather is permitted, so it can always be turned off.
            // Example: trial ended and overlay hidden, so the alert shows; trial ended and overlay
            // visible, so it is hidden.
            if (!Data.Licensing.isPermanentlyPermitted(context, Data.Licensing.pWeather))
                Data.Licensing.startTrial(context, Data.Licensing.pWeather, R.string.licensing_Weather_TrialStarts, R.string.licensing_Weather_Trial_Title);
            if (ws.isOverlayVisible() || Data.Licensing.isPermitted(context, Data.Licensing.pWeather)) ws.setOverlayVisible(context, !ws.isOverlayVisible());
            else oT.Alert.OkOnlyNoTitle(context, R.string.licensing_WeatherOrAutoRouter_trialHasEnded);
        } else if (id == R.id.action_terrain) {
            TerrainSettings ts = TerrainSettings.getInstance(context);
            ts.setOverlayVisible(context, !ts.isOverlayVisible());
        } else if (id == R.id.action_show_profileView) {
            // The stored flag is inverted, then the profile view updates its visibility.
            oT.writeYN(context, "settings/headUp_hideProfileView.conf", !oT.readYN(context, "settings/headUp_hideProfileView.conf"));
            ui.profileView.updateVisibility();
        } else if (id == R.id.action_show_zoomControls) {
            // The new state is written before it is applied, so the setting and the controls stay
            // in step.
            final boolean bShow = !oT.readYN(context, "settings/headUp_showZoomControls.conf");
            oT.writeYN(context, "settings/headUp_showZoomControls.conf", bShow);
            showZoomControls(bShow);
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Returns false for items it does not handle, so the toolbar can treat them as unconsumed.
     */
    private boolean onWaypointsMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_save_route) {
            RouteTools.UIRefactorRoute(context, ActiveRoute.get(context), RouteTools.eRefactorRouteDialogModes.SaveRoute, null);
        } else if (id == R.id.action_close_route) {
            RouteTools.UICloseRoute(context);
        } else if (id == R.id.action_reverse_route) {
            RouteTools.UIRefactorRoute(context, ActiveRoute.get(context), RouteTools.eRefactorRouteDialogModes.ReverseRoute, null);
        } else if (id == R.id.action_start_navigation) {
            // The drawers are closed so the map is visible once navigation starts.
            routeLocationInterface.enableRouteHeadUp();
            ui.drawerLayout.closeDrawers();
        } else if (id == R.id.action_stop_navigation) {
            routeLocationInterface.disableRouteHeadUp();
        } else if (id == R.id.action_route_management) {
            oT.startActivityForResult(context, new Intent(context, RouteManagementActivity.class), REQUEST_CODE_ROUTE_MANAGEMENT);
        } else if (id == R.id.action_auto_route) {
            startAutoRouter();
        } else return false;
        return true;
    }

    /**
     * Does nothing while the menu is not created or lacks the id.
     */
    public void setVisibilityOfMainMenuItem(int id, boolean bVisible) {
        final MenuItem item = menu == null ? null : menu.findItem(id);
        if (item != null) item.setVisible(bVisible);
    }

    public void setIconOfMainMenuItem(int id, int iconResId, boolean bVisible) {
        final MenuItem item = menu == null ? null : menu.findItem(id);
        if (item != null) item.setIcon(iconResId).setVisible(bVisible);
    }

    /**
     * The drawer toolbar menu is inflated in setUpDrawer, so only a missing item needs a check
     * here.
     */
    public void setVisibilityOfWaypointsMenuItem(int id, boolean bVisible) {
        final MenuItem item = ui.waypointsDrawer.toolbarDrawer.getMenu().findItem(id);
        if (item != null) item.setVisible(bVisible);
    }

    public void setTitleOfWaypointsDrawer(String title) {
        ui.waypointsDrawer.toolbarDrawer.setTitle(title);
    }
    //endregion

    private void startAutoRouter() {
        oT.startActivityForResult(context, new Intent(context, AutoRouterActivity.class), REQUEST_CODE_AUTO_ROUTER);
    }

    private void verifyRoute() {
        // Choosing a conflict closes the drawers and highlights the airspace polygon or the
        // terrain regions, together with the 3D line where the route meets them.
        VerifyRouteDialog.show(context, ActiveRoute.get(context), new VerifyRouteView.OnItemClickListener() {
            @Override public void onAirspace(Airspace airspace, Line3D encounter) {
                ui.drawerLayout.closeDrawers();
                HighlightsOverlay.getController().setHighlights(new HighlightsOverlay.Highlights().setRegion(airspace.Polygon).setLine3D(encounter));
            }
            @Override public void onTerrain(List<MultiPolygon> regions, Line3D encounter) {
                ui.drawerLayout.closeDrawers();
                HighlightsOverlay.getController().setHighlights(new HighlightsOverlay.Highlights().setRegions(regions).setLine3D(encounter));
            }
        });
    }

    /** Shows the lock button while the position is tracked, marked while the lock is on. */
    public void updateLockTracking() {
        // The button stays visible while tracking is only paused, so the lock can still be toggled
        // then.
        final boolean bTracking = locationHandling.isTrackingEnabled() || locationHandling.isTrackingDisabledTemporarily();
        ui.pbLockTracking.setVisibility(bTracking ? View.VISIBLE : View.GONE);
        ui.pbLockTracking.setSelected(lockTracking);
    }

    /** Turns the needle to north on screen; the compass shows while the map is turned or the position is tracked. */
    public void updateCompass(float mapOrientation) {
        ui.compass.needle.setRotation(mapOrientation);
        // The needle turns by the map orientation. Example: orientation 0 with tracking off hides
        // the compass; any non-zero orientation or active tracking shows it.
        ui.compass.getRoot().setVisibility(mapOrientation != 0 || locationHandling.isTrackingEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches only on the request code; codes not listed here are ignored after the
        // superclass call.
        switch (requestCode) {
            case REQUEST_CODE_WAYPOINT_DIALOG:
            case REQUEST_CODE_ROUTE_PLANNING:
            case REQUEST_CODE_ROUTE_SETTINGS:
                // data is null when the screen returns no intent; the route UI is refreshed either
                // way.
                if (data != null) handleWaypointDialogResult(data);
                RouteTools.updateUIWithActiveRoute(context);
                break;
            case REQUEST_CODE_SEARCH:
                // A missing or negative RESULT_TYPE (default -1) means nothing was picked;
                // otherwise the picked coordinates are highlighted, each defaulting to 0.
                if (data != null && data.getIntExtra(SearchWaypointActivity.RESULT_TYPE, -1) >= 0)
                    HighlightsOverlay.getController().setHighlights(new HighlightsOverlay.Highlights().setCoords(new Coordinates(
                            data.getDoubleExtra(SearchWaypointActivity.RESULT_LAT, 0), data.getDoubleExtra(SearchWaypointActivity.RESULT_LNG, 0))));
                // User waypoints are drawn in the AIP aggregate, so clearing its cache shows their
                // changes.
                if (data != null && data.getBooleanExtra(SearchWaypointActivity.RESULT_UPDATE_USER_WAYPOINTS, false))
                    aggregateAIPOverlay.clearMemoryCache();
                break;
            case REQUEST_CODE_ROUTE_MANAGEMENT:
            case REQUEST_CODE_AUTO_ROUTER:
                // A loaded or applied route is shown whole; other changes only refresh the UI.
                final boolean bNewRoute = (requestCode == REQUEST_CODE_ROUTE_MANAGEMENT && resultCode == RouteManagementActivity.RESULT_LOADED_ROUTE)
                        || (requestCode == REQUEST_CODE_AUTO_ROUTER && resultCode == AutoRouterActivity.RESULT_ROUTE_APPLIED);
                // A new route turns the head-up on; any other result only updates it. The drawer
                // is rebuilt completely in both cases.
                RouteTools.updateUIWithActiveRoute(context, true,
                        bNewRoute ? RouteTools.eHeadUpUpdateModes.autoEnable : RouteTools.eHeadUpUpdateModes.updateOnly, RouteTools.eDrawerUpdateModes.complete);
                break;
            case REQUEST_CODE_MAPS:
                // Tile sources are rebuilt only for result code 100; the route UI is refreshed for
                // any result.
                if (resultCode == 100) updateMapTileSources();
                RouteTools.updateUIWithActiveRoute(context);
                break;
            case REQUEST_CODE_SETTINGS:
            case REQUEST_CODE_AIRCRAFT:
                // Settings and aircraft share one reload, since both can change values the
                // overlays and the route use.
                reloadSettings();
                break;
        }
    }

    private void handleWaypointDialogResult(Intent data) {
        // Markers are removed from the map before the shared list is cleared, so none stays on
        // screen.
        if (data.getBooleanExtra(WaypointDialogActivity.RESULT_CLEAR_TEMP_MARKERS, false)) {
            for (Marker marker : Data.tempMarkers) mapView.removeMarker(marker);
            Data.tempMarkers.clear();
        }
        if (data.getBooleanExtra(WaypointDialogActivity.RESULT_UPDATE_USER_WAYPOINTS, false))
            aggregateAIPOverlay.clearMemoryCache();
        // Needs the location source to exist; index 0 is taken as latitude and index 1 as
        // longitude, the same order Coordinates gets elsewhere.
        if (data.hasExtra(WaypointDialogActivity.RESULT_SET_DEBUG_LOCATION) && locationHandling.simpleLocation != null) {
            final double[] coords = data.getDoubleArrayExtra(WaypointDialogActivity.RESULT_SET_DEBUG_LOCATION);
            locationHandling.simpleLocation.setDebugLocation(context, new Coordinates(coords[0], coords[1]));
        }
        if (data.getBooleanExtra(WaypointDialogActivity.RESULT_DIRECT_TO, false))
            routeLocationInterface.enableDirectTo();
        if (data.getBooleanExtra(WaypointDialogActivity.RESULT_DIRECT_TO_HINT, false))
            oT.Hints.showHint(context, "firsttime_direct_to", R.string.hint_DirectTo);
        // The index is applied only when the extra is present, so the default 0 is never used.
        if (data.hasExtra(WaypointDialogActivity.RESULT_NEXT_WAYPOINT_INDEX))
            routeLocationInterface.setNextWaypointIndex(data.getIntExtra(WaypointDialogActivity.RESULT_NEXT_WAYPOINT_INDEX, 0));
        // Hides the aircraft symbol and, if a route overlay exists, the next waypoint; then the
        // map is redrawn.
        if (data.getBooleanExtra(WaypointDialogActivity.RESULT_HIDE_AC_SYMBOL, false)) {
            locationOverlay.setHidden(true);
            if (Data.routeOverlay != null) Data.routeOverlay.setTemporarilyHideNextWP(true);
            oT.Hints.showHint(context, "firsttime_hide_ac_symbol", R.string.hint_hideACSymbol);
            mapView.invalidate();
        }
    }

    /** Settings or aircraft may have changed: the overlays, head-ups and route follow them. */
    private void reloadSettings() {
        // Units are reloaded before the other components reload their settings.
        UnitPrefs.getInstance(context).reload(context);
        locationOverlay.loadSettings();
        trafficOverlay.loadSettings();
        routeLocationInterface.reloadSettings();
        userWaypointsLocationInterface.reloadSettings();
        // Map rotation is allowed when the preference is unset.
        locationHandling.setHeadingTrackingAllowed(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_AllowMapRotation", true));
        locationHandling.setGPSSpeedThreshold(DataTools.getGPSSpeedThreshold(context));
        ui.profileView.reloadSettings();
        ActiveRoute.get(context).reloadAircraftModel(context);
        // The AIP filter is rebuilt before the AIP cache is cleared, so the redrawn tiles use the
        // new filter.
        FilterAIP.reInit(context);
        aggregateAIPOverlay.clearMemoryCache();
        aggregateTilesOverlay.clearMemoryCache();
        RouteTools.updateUIWithActiveRoute(context);
    }

    private void showMapDownloadMessage() {
        final MapDownloadStatus status = MapDownloadStatus.getInstance(context);
        final MapDownloadStatus.Message2DisplayType message = status.getMessage2Display();
        // With nothing to show, it returns at once; otherwise the stored message is reset to None
        // before the alert, so each result is shown once.
        if (message == MapDownloadStatus.Message2DisplayType.None) return;
        status.setMessage2Display(context, MapDownloadStatus.Message2DisplayType.None);
        // Success shows the completed text; any other type shows the failed text.
        oT.Alert.OkOnlyNoTitle(context, message == MapDownloadStatus.Message2DisplayType.Success ? R.string.hint_DownloadsCompleted : R.string.hint_DownloadsFailed);
    }

    /**
     * Hands finished downloads to the map downloader or the weather manager, by the handler each
     * download was stored for.
     */
    private final OnDownloadReceivedListener downloadListener = new OnDownloadReceivedListener() {
        // Set when a batch holds tasks of that kind and reset in onAllDownloadsFinished, so they
        // span all batches of one round.
        private boolean bMapDownloads = false, bWeatherDownloads = false;

        @Override
        public void onDownloadReceived(Context c, List<DownloadTask> tasks) {
            final DownloadReferencesStore store = DownloadReferencesStore.getInstance(c);
            final List<DownloadTask> mapTasks = new ArrayList<>(), weatherTasks = new ArrayList<>();
            for (DownloadTask task : tasks) {
                // Tasks that belong to neither handler are ignored, and a task matched by the map
                // handler is never checked against weather.
                if (store.belongsToHandler(MapDownloader.DOWNLOAD_HANDLER_ID, task.reference)) mapTasks.add(task);
                else if (store.belongsToHandler(WeatherManager.DOWNLOAD_HANDLER_ID, task.reference)) weatherTasks.add(task);
            }
            // |= keeps a flag set once any earlier batch in the round had that kind of task.
            bMapDownloads |= !mapTasks.isEmpty();
            bWeatherDownloads |= !weatherTasks.isEmpty();
            // New map tiles rebuild the tile sources, AIP data clears the AIP cache and refreshes
            // the route, and terrain data clears the data overlay cache.
            if (!mapTasks.isEmpty()) MapDownloader.checkDownloadReferencesAsync(c, mapTasks, new MapDownloader.OnCheckDownloadReferencesListener() {
                @Override public void onDownloadedNewMbTiles(boolean replacedExistingFile) { updateMapTileSources(); }
                @Override public void onFinishedAipDownloads() { aggregateAIPOverlay.clearMemoryCache(); RouteTools.updateUIWithActiveRoute(context); }
                @Override public void onFinishedTerrainDownloads() { aggregateTilesOverlay.clearMemoryCache(); }
            });
            if (!weatherTasks.isEmpty()) Data.Weather.checkDownloadReferencesAsync(c, weatherTasks);
        }

        @Override
        public void onAllDownloadsFinished(Context c, boolean bCanceled) {
            // Finish handling runs only for kinds seen in this round; both flags are then reset
            // for the next round.
            if (bMapDownloads) MapDownloader.onDownloadsFinishedAsync(c, bCanceled, success -> showMapDownloadMessage());
            if (bWeatherDownloads) Data.Weather.onDownloadsFinishedAsync(c, bCanceled, false);
            bMapDownloads = bWeatherDownloads = false;
        }
    };

    private final SyncListener.Query syncListener = new SyncListener.Query() {
        @Override
        public void onQueryFinished(Context c, List<String> changedSyncableNames) {
            // User waypoints are drawn in the AIP aggregate, so only that sync name clears its
            // cache; every finished query refreshes the route UI, and a failed one changes
            // nothing.
            if (changedSyncableNames.contains("user_wp")) aggregateAIPOverlay.clearMemoryCache();
            RouteTools.updateUIWithActiveRoute(context);
        }

        @Override
        public void onQueryFailed(Context c) {
        }
    };

    private final TerrainSettings.OnTerrainSettingsListener terrainSettingsListener = new TerrainSettings.OnTerrainSettingsListener() {
        // Visibility and altitude changes redraw the data overlay; a change of the auto-altitude
        // flag alone does not.
        @Override public void onOverlayVisibilityChanged(boolean visible) { redrawDataOverlay(); }
        @Override public void onAutoAltitudeChanged(boolean auto) {}
        @Override public void onSelectedAltitudeChanged(double newAltitude) { redrawDataOverlay(); }
    };

    private final WeatherSettings.OnWeatherSettingsListener weatherSettingsListener = new WeatherSettings.OnWeatherSettingsListener() {
        // Every weather event redraws the shared terrain and weather layer.
        @Override public void onSettingsChanged() { redrawDataOverlay(); }
        @Override public void onDataChanged() { redrawDataOverlay(); }
        @Override public void onSelectedTimeChanged(Date selectedTime) { redrawDataOverlay(); }
        @Override public void onOverlayVisibilityChanged(boolean overlayVisible) { redrawDataOverlay(); }
    };

    /**
     * The change is posted to the UI thread, so the controller may call the listener from any
     * thread.
     */
    private final HighlightsOverlay.Listener highlightsListener = bVisible -> runOnUiThread(() ->
            ui.pbDisableHighlights.setVisibility(bVisible ? View.VISIBLE : View.GONE));

    private void redrawDataOverlay() {
        // The cache is cleared when idle rather than at once, and postInvalidate lets settings
        // callbacks request a redraw from any thread.
        aggregateTilesOverlay.clearMemoryCacheWhenIdle();
        mapView.postInvalidate();
    }
}
