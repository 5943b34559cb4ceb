/*
 * Wraps the main activity layout in one object whose final fields hold typed references to its
 * views, so callers can reach them without repeated id lookups. The single-argument inflate
 * delegates to the three-argument inflate, which inflates R.layout.activity_main, optionally
 * attaches it to a parent, and hands the root to bind. bind finds each required child by id and
 * wraps each included sub-layout in its own binding class. It then either calls the private
 * constructor with every reference or throws NullPointerException naming the first id it could not
 * find. An instance keeps no state beyond references set once in the constructor, and the root
 * must be a DrawerLayout because bind casts it.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.views.BaselineView;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.MapScaleView;
import com.caldevan.aviamap.terrain.TerrainControlView;
import com.caldevan.aviamap.views.profile.ProfileView;
import com.caldevan.aviamap.weather.WeatherControlView;
import com.caldevan.aviamap.weather.WeatherInfoView;

/**
 * Holds one public final field per bound view or included sub-layout. A field typed as a *Binding
 * class gives access to that sub-layout's own children instead of the bare view.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind passes the same cast root object that also
   * fills drawerLayout, so the two always refer to one view.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Found under R.id.Generating_Tiles_Container. It sits beside the text view and wheel below,
   * which carry the same Generating_Tiles id prefix.
   */
  @NonNull
  public final RelativeLayout GeneratingTilesContainer;

  @NonNull
  public final TextView GeneratingTilesTextView;

  @NonNull
  public final ProgressBar GeneratingTilesWheel;

  /**
   * A ViewCompassBinding rather than a View. bind wraps the child found under R.id.compass with
   * ViewCompassBinding.bind, so that child's inner views are reached through this object.
   */
  @NonNull
  public final ViewCompassBinding compass;

  /**
   * A ConstraintLayout Barrier, a layout helper that positions the views constrained to it. It is
   * held here like any other bound view.
   */
  @NonNull
  public final Barrier compassBarrier;

  /**
   * Not looked up by id. bind fills it by casting the root, so it is the same object as rootView
   * and can never be the cause of a missing-id failure.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * Same binding class as headUpZoomOut, applied to a different id. Each field therefore wraps its
   * own copy of one sub-layout.
   */
  @NonNull
  public final ViewHeadUpZoomBinding headUpZoomIn;

  @NonNull
  public final ViewHeadUpZoomBinding headUpZoomOut;

  /**
   * First of thirteen fields typed ViewHeadUpInfoBinding. Each wraps a separate id with the same
   * sub-layout binding, so the same set of inner views is available under every one of them.
   */
  @NonNull
  public final ViewHeadUpInfoBinding headupAltitudeContainer;

  @NonNull
  public final ViewHeadUpInfoBinding headupBearingWPContainer;

  /**
   * One of four plain LinearLayout fields with the headup_container prefix. They are stored as
   * views, not wrapped in a binding.
   */
  @NonNull
  public final LinearLayout headupContainerDebugLocation;

  @NonNull
  public final LinearLayout headupContainerDebugMisc;

  @NonNull
  public final LinearLayout headupContainerLeft;

  @NonNull
  public final LinearLayout headupContainerRight;

  @NonNull
  public final ViewHeadUpInfoBinding headupDebugAzimuthContainer;

  @NonNull
  public final ViewHeadUpInfoBinding headupDebugGpsAccuracy;

  @NonNull
  public final ViewHeadUpInfoBinding headupDebugGroundResolution;

  @NonNull
  public final ViewHeadUpInfoBinding headupDebugPitchContainer;

  @NonNull
  public final ViewHeadUpInfoBinding headupDebugRollContainer;

  @NonNull
  public final ViewHeadUpInfoBinding headupDistWPContainer;

  @NonNull
  public final ViewHeadUpInfoBinding headupNextWPContainer;

  @NonNull
  public final ViewHeadUpInfoBinding headupSpeedContainer;

  @NonNull
  public final ViewHeadUpInfoBinding headupTimeDestContainer;

  @NonNull
  public final ViewHeadUpInfoBinding headupTimeWPContainer;

  @NonNull
  public final ViewHeadUpInfoBinding headupTrackContainer;

  /**
   * Found by id under the drawer root, like every other field except drawerLayout.
   */
  @NonNull
  public final ConstraintLayout mainLayout;

  @NonNull
  public final MapScaleView mapScale;

  /**
   * Typed only as View, so no class check beyond View applies when it is assigned in bind.
   */
  @NonNull
  public final View mapScalePositionHelper;

  /**
   * The map view, found under R.id.mapview. Its class comes from an imported library package, not
   * from this app.
   */
  @NonNull
  public final MapView mapview;

  @NonNull
  public final View navigationbarTint;

  /**
   * Second of three Barrier fields. As with compassBarrier, it is a layout helper rather than a
   * drawn control.
   */
  @NonNull
  public final Barrier overlayControlsBaselineBarrier;

  @NonNull
  public final TextView pbDisableHighlights;

  @NonNull
  public final ImageView pbLockTracking;

  @NonNull
  public final TextView pbVerifyRoute;

  @NonNull
  public final ProfileView profileView;

  @NonNull
  public final Barrier profileViewBaselineBarrier;

  @NonNull
  public final View statusbarTint;

  @NonNull
  public final TerrainControlView terrainControl;

  /**
   * One of two BaselineView fields. This one is paired with terrainControl, and
   * weatherControlBaseline is paired with weatherControl.
   */
  @NonNull
  public final BaselineView terrainControlBaseline;

  @NonNull
  public final Toolbar toolbar;

  /**
   * A ViewDrawerBinding wrapping the child found under R.id.waypoints_drawer, not the view itself.
   */
  @NonNull
  public final ViewDrawerBinding waypointsDrawer;

  @NonNull
  public final WeatherControlView weatherControl;

  @NonNull
  public final BaselineView weatherControlBaseline;

  @NonNull
  public final WeatherInfoView weatherInfo;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null. Adding a view means adding a field, a parameter here, an assignment, and a lookup in
   * bind in matching order.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull RelativeLayout GeneratingTilesContainer,
      @NonNull TextView GeneratingTilesTextView, @NonNull ProgressBar GeneratingTilesWheel,
      @NonNull ViewCompassBinding compass, @NonNull Barrier compassBarrier,
      @NonNull DrawerLayout drawerLayout, @NonNull ViewHeadUpZoomBinding headUpZoomIn,
      @NonNull ViewHeadUpZoomBinding headUpZoomOut,
      @NonNull ViewHeadUpInfoBinding headupAltitudeContainer,
      @NonNull ViewHeadUpInfoBinding headupBearingWPContainer,
      @NonNull LinearLayout headupContainerDebugLocation,
      @NonNull LinearLayout headupContainerDebugMisc, @NonNull LinearLayout headupContainerLeft,
      @NonNull LinearLayout headupContainerRight,
      @NonNull ViewHeadUpInfoBinding headupDebugAzimuthContainer,
      @NonNull ViewHeadUpInfoBinding headupDebugGpsAccuracy,
      @NonNull ViewHeadUpInfoBinding headupDebugGroundResolution,
      @NonNull ViewHeadUpInfoBinding headupDebugPitchContainer,
      @NonNull ViewHeadUpInfoBinding headupDebugRollContainer,
      @NonNull ViewHeadUpInfoBinding headupDistWPContainer,
      @NonNull ViewHeadUpInfoBinding headupNextWPContainer,
      @NonNull ViewHeadUpInfoBinding headupSpeedContainer,
      @NonNull ViewHeadUpInfoBinding headupTimeDestContainer,
      @NonNull ViewHeadUpInfoBinding headupTimeWPContainer,
      @NonNull ViewHeadUpInfoBinding headupTrackContainer, @NonNull ConstraintLayout mainLayout,
      @NonNull MapScaleView mapScale, @NonNull View mapScalePositionHelper,
      @NonNull MapView mapview, @NonNull View navigationbarTint,
      @NonNull Barrier overlayControlsBaselineBarrier, @NonNull TextView pbDisableHighlights,
      @NonNull ImageView pbLockTracking, @NonNull TextView pbVerifyRoute,
      @NonNull ProfileView profileView, @NonNull Barrier profileViewBaselineBarrier,
      @NonNull View statusbarTint, @NonNull TerrainControlView terrainControl,
      @NonNull BaselineView terrainControlBaseline, @NonNull Toolbar toolbar,
      @NonNull ViewDrawerBinding waypointsDrawer, @NonNull WeatherControlView weatherControl,
      @NonNull BaselineView weatherControlBaseline, @NonNull WeatherInfoView weatherInfo) {
    // Plain assignments with no copying or checks. Each field is final, so the references cannot
    // change after construction.
    this.rootView = rootView;
    this.GeneratingTilesContainer = GeneratingTilesContainer;
    this.GeneratingTilesTextView = GeneratingTilesTextView;
    this.GeneratingTilesWheel = GeneratingTilesWheel;
    this.compass = compass;
    this.compassBarrier = compassBarrier;
    this.drawerLayout = drawerLayout;
    this.headUpZoomIn = headUpZoomIn;
    this.headUpZoomOut = headUpZoomOut;
    this.headupAltitudeContainer = headupAltitudeContainer;
    this.headupBearingWPContainer = headupBearingWPContainer;
    this.headupContainerDebugLocation = headupContainerDebugLocation;
    this.headupContainerDebugMisc = headupContainerDebugMisc;
    this.headupContainerLeft = headupContainerLeft;
    this.headupContainerRight = headupContainerRight;
    this.headupDebugAzimuthContainer = headupDebugAzimuthContainer;
    this.headupDebugGpsAccuracy = headupDebugGpsAccuracy;
    this.headupDebugGroundResolution = headupDebugGroundResolution;
    this.headupDebugPitchContainer = headupDebugPitchContainer;
    this.headupDebugRollContainer = headupDebugRollContainer;
    this.headupDistWPContainer = headupDistWPContainer;
    this.headupNextWPContainer = headupNextWPContainer;
    this.headupSpeedContainer = headupSpeedContainer;
    this.headupTimeDestContainer = headupTimeDestContainer;
    this.headupTimeWPContainer = headupTimeWPContainer;
    this.headupTrackContainer = headupTrackContainer;
    this.mainLayout = mainLayout;
    this.mapScale = mapScale;
    this.mapScalePositionHelper = mapScalePositionHelper;
    this.mapview = mapview;
    this.navigationbarTint = navigationbarTint;
    this.overlayControlsBaselineBarrier = overlayControlsBaselineBarrier;
    this.pbDisableHighlights = pbDisableHighlights;
    this.pbLockTracking = pbLockTracking;
    this.pbVerifyRoute = pbVerifyRoute;
    this.profileView = profileView;
    this.profileViewBaselineBarrier = profileViewBaselineBarrier;
    this.statusbarTint = statusbarTint;
    this.terrainControl = terrainControl;
    this.terrainControlBaseline = terrainControlBaseline;
    this.toolbar = toolbar;
    this.waypointsDrawer = waypointsDrawer;
    this.weatherControl = weatherControl;
    this.weatherControlBaseline = weatherControlBaseline;
    this.weatherInfo = weatherInfo;
  }

  /**
   * Satisfies ViewBinding.getRoot. The return type is narrowed from View to DrawerLayout, so
   * callers get drawer methods without casting.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    // The same object as drawerLayout, since bind supplies one cast root for both.
    return rootView;
  }

  /**
   * Passes a null parent and false. With no parent, the inflater has no parent to build layout
   * parameters from, so the root's layout attributes in the XML are not applied.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null or parent.addView throws
   * NullPointerException. With a non-null parent and false, the parent only supplies layout
   * parameters.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag passed to the inflater is always false. LayoutInflater.inflate returns the
    // parent when it attaches, but with false it returns the layout root, which is what bind
    // needs. Attaching is then done by hand.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any view with a required id missing surfaces here as the NullPointerException thrown by
    // bind.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a DrawerLayout. Lookups run in a fixed order, so a wrong root
   * type fails in different ways. For example, a non-DrawerLayout root that lacks
   * Generating_Tiles_Container fails first with NullPointerException. The same root that contains
   * the first five ids instead reaches the cast and throws ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so the exception below can name the missing view.
    int id;
    // Labeled block: each break missingId skips to the code after the block, which builds the
    // error. The only normal exit is the return at the end. The label and the later local variable
    // share a name, which Java allows because labels have their own namespace.
    missingId: {
      id = R.id.Generating_Tiles_Container;
      // The generic lookup infers its type from the assignment target. A view that exists under
      // this id but has another class throws ClassCastException at this assignment rather than
      // yielding null.
      RelativeLayout GeneratingTilesContainer = ViewBindings.findChildViewById(rootView, id);
      if (GeneratingTilesContainer == null) {
        break missingId;
      }

      id = R.id.Generating_Tiles_TextView;
      TextView GeneratingTilesTextView = ViewBindings.findChildViewById(rootView, id);
      if (GeneratingTilesTextView == null) {
        break missingId;
      }

      id = R.id.Generating_Tiles_Wheel;
      ProgressBar GeneratingTilesWheel = ViewBindings.findChildViewById(rootView, id);
      if (GeneratingTilesWheel == null) {
        break missingId;
      }

      id = R.id.compass;
      // Typed only as View because only the sub-layout binding, not the view itself, is kept.
      View compass = ViewBindings.findChildViewById(rootView, id);
      if (compass == null) {
        break missingId;
      }
      // Only the binding built from the found view is passed to the constructor. Its inner views
      // are reached through binding_compass.
      ViewCompassBinding binding_compass = ViewCompassBinding.bind(compass);

      id = R.id.compassBarrier;
      Barrier compassBarrier = ViewBindings.findChildViewById(rootView, id);
      if (compassBarrier == null) {
        break missingId;
      }

      // Casting the root instead of looking up an id means this step cannot take the missingId
      // path. It throws ClassCastException if the root is not a DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.headUp_zoomIn;
      View headUpZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (headUpZoomIn == null) {
        break missingId;
      }
      // The same binding class is applied again for headUpZoomOut below. The two results are
      // separate objects, one per id.
      ViewHeadUpZoomBinding binding_headUpZoomIn = ViewHeadUpZoomBinding.bind(headUpZoomIn);

      id = R.id.headUp_zoomOut;
      View headUpZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (headUpZoomOut == null) {
        break missingId;
      }
      ViewHeadUpZoomBinding binding_headUpZoomOut = ViewHeadUpZoomBinding.bind(headUpZoomOut);

      id = R.id.headup_altitude_container;
      View headupAltitudeContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupAltitudeContainer == null) {
        break missingId;
      }
      // Pattern repeated for all thirteen head-up info fields: look up the id, break out if
      // absent, then wrap the view with ViewHeadUpInfoBinding.bind.
      ViewHeadUpInfoBinding binding_headupAltitudeContainer = ViewHeadUpInfoBinding.bind(headupAltitudeContainer);

      id = R.id.headup_bearingWP_container;
      View headupBearingWPContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupBearingWPContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupBearingWPContainer = ViewHeadUpInfoBinding.bind(headupBearingWPContainer);

      id = R.id.headup_container_debug_location;
      // Kept as a plain LinearLayout with no wrapping, unlike the info containers around it.
      LinearLayout headupContainerDebugLocation = ViewBindings.findChildViewById(rootView, id);
      if (headupContainerDebugLocation == null) {
        break missingId;
      }

      id = R.id.headup_container_debug_misc;
      LinearLayout headupContainerDebugMisc = ViewBindings.findChildViewById(rootView, id);
      if (headupContainerDebugMisc == null) {
        break missingId;
      }

      id = R.id.headup_container_left;
      LinearLayout headupContainerLeft = ViewBindings.findChildViewById(rootView, id);
      if (headupContainerLeft == null) {
        break missingId;
      }

      id = R.id.headup_container_right;
      LinearLayout headupContainerRight = ViewBindings.findChildViewById(rootView, id);
      if (headupContainerRight == null) {
        break missingId;
      }

      id = R.id.headup_debug_azimuth_container;
      View headupDebugAzimuthContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupDebugAzimuthContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupDebugAzimuthContainer = ViewHeadUpInfoBinding.bind(headupDebugAzimuthContainer);

      id = R.id.headup_debug_gps_accuracy;
      View headupDebugGpsAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (headupDebugGpsAccuracy == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupDebugGpsAccuracy = ViewHeadUpInfoBinding.bind(headupDebugGpsAccuracy);

      id = R.id.headup_debug_ground_resolution;
      View headupDebugGroundResolution = ViewBindings.findChildViewById(rootView, id);
      if (headupDebugGroundResolution == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupDebugGroundResolution = ViewHeadUpInfoBinding.bind(headupDebugGroundResolution);

      id = R.id.headup_debug_pitch_container;
      View headupDebugPitchContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupDebugPitchContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupDebugPitchContainer = ViewHeadUpInfoBinding.bind(headupDebugPitchContainer);

      id = R.id.headup_debug_roll_container;
      View headupDebugRollContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupDebugRollContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupDebugRollContainer = ViewHeadUpInfoBinding.bind(headupDebugRollContainer);

      id = R.id.headup_distWP_container;
      View headupDistWPContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupDistWPContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupDistWPContainer = ViewHeadUpInfoBinding.bind(headupDistWPContainer);

      id = R.id.headup_nextWP_container;
      View headupNextWPContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupNextWPContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupNextWPContainer = ViewHeadUpInfoBinding.bind(headupNextWPContainer);

      id = R.id.headup_speed_container;
      View headupSpeedContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupSpeedContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupSpeedContainer = ViewHeadUpInfoBinding.bind(headupSpeedContainer);

      id = R.id.headup_timeDest_container;
      View headupTimeDestContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupTimeDestContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupTimeDestContainer = ViewHeadUpInfoBinding.bind(headupTimeDestContainer);

      id = R.id.headup_timeWP_container;
      View headupTimeWPContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupTimeWPContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupTimeWPContainer = ViewHeadUpInfoBinding.bind(headupTimeWPContainer);

      id = R.id.headup_track_container;
      View headupTrackContainer = ViewBindings.findChildViewById(rootView, id);
      if (headupTrackContainer == null) {
        break missingId;
      }
      ViewHeadUpInfoBinding binding_headupTrackContainer = ViewHeadUpInfoBinding.bind(headupTrackContainer);

      // Found by id under the root. The root itself is a DrawerLayout taken by the cast above, not
      // through this lookup.
      id = R.id.mainLayout;
      ConstraintLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.mapScale;
      MapScaleView mapScale = ViewBindings.findChildViewById(rootView, id);
      if (mapScale == null) {
        break missingId;
      }

      id = R.id.mapScalePositionHelper;
      View mapScalePositionHelper = ViewBindings.findChildViewById(rootView, id);
      if (mapScalePositionHelper == null) {
        break missingId;
      }

      id = R.id.mapview;
      // A null here means no descendant of the root has this id. The id recorded just before it is
      // then named in the error.
      MapView mapview = ViewBindings.findChildViewById(rootView, id);
      if (mapview == null) {
        break missingId;
      }

      id = R.id.navigationbar_tint;
      View navigationbarTint = ViewBindings.findChildViewById(rootView, id);
      if (navigationbarTint == null) {
        break missingId;
      }

      id = R.id.overlay_controls_baseline_barrier;
      Barrier overlayControlsBaselineBarrier = ViewBindings.findChildViewById(rootView, id);
      if (overlayControlsBaselineBarrier == null) {
        break missingId;
      }

      id = R.id.pbDisableHighlights;
      TextView pbDisableHighlights = ViewBindings.findChildViewById(rootView, id);
      if (pbDisableHighlights == null) {
        break missingId;
      }

      id = R.id.pb_lock_tracking;
      ImageView pbLockTracking = ViewBindings.findChildViewById(rootView, id);
      if (pbLockTracking == null) {
        break missingId;
      }

      id = R.id.pbVerifyRoute;
      TextView pbVerifyRoute = ViewBindings.findChildViewById(rootView, id);
      if (pbVerifyRoute == null) {
        break missingId;
      }

      id = R.id.profileView;
      ProfileView profileView = ViewBindings.findChildViewById(rootView, id);
      if (profileView == null) {
        break missingId;
      }

      id = R.id.profileView_baseline_barrier;
      Barrier profileViewBaselineBarrier = ViewBindings.findChildViewById(rootView, id);
      if (profileViewBaselineBarrier == null) {
        break missingId;
      }

      id = R.id.statusbar_tint;
      View statusbarTint = ViewBindings.findChildViewById(rootView, id);
      if (statusbarTint == null) {
        break missingId;
      }

      id = R.id.terrain_control;
      TerrainControlView terrainControl = ViewBindings.findChildViewById(rootView, id);
      if (terrainControl == null) {
        break missingId;
      }

      id = R.id.terrain_control_baseline;
      BaselineView terrainControlBaseline = ViewBindings.findChildViewById(rootView, id);
      if (terrainControlBaseline == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.waypoints_drawer;
      View waypointsDrawer = ViewBindings.findChildViewById(rootView, id);
      if (waypointsDrawer == null) {
        break missingId;
      }
      // Last sub-layout wrapped in its own binding. The remaining lookups store their views
      // directly.
      ViewDrawerBinding binding_waypointsDrawer = ViewDrawerBinding.bind(waypointsDrawer);

      id = R.id.weather_control;
      WeatherControlView weatherControl = ViewBindings.findChildViewById(rootView, id);
      if (weatherControl == null) {
        break missingId;
      }

      id = R.id.weather_control_baseline;
      BaselineView weatherControlBaseline = ViewBindings.findChildViewById(rootView, id);
      if (weatherControlBaseline == null) {
        break missingId;
      }

      id = R.id.weather_info;
      // Last required id. Once this lookup succeeds, every argument the constructor needs is
      // non-null.
      WeatherInfoView weatherInfo = ViewBindings.findChildViewById(rootView, id);
      if (weatherInfo == null) {
        break missingId;
      }

      // The root is passed both directly and as drawerLayout, so getRoot and drawerLayout return
      // the same object. Arguments are positional and must follow the constructor's parameter
      // order exactly; a swapped pair of same-typed views would compile but bind the wrong fields.
      return new ActivityMainBinding((DrawerLayout) rootView, GeneratingTilesContainer,
          GeneratingTilesTextView, GeneratingTilesWheel, binding_compass, compassBarrier,
          drawerLayout, binding_headUpZoomIn, binding_headUpZoomOut, binding_headupAltitudeContainer,
          binding_headupBearingWPContainer, headupContainerDebugLocation, headupContainerDebugMisc,
          headupContainerLeft, headupContainerRight, binding_headupDebugAzimuthContainer,
          binding_headupDebugGpsAccuracy, binding_headupDebugGroundResolution,
          binding_headupDebugPitchContainer, binding_headupDebugRollContainer,
          binding_headupDistWPContainer, binding_headupNextWPContainer, binding_headupSpeedContainer,
          binding_headupTimeDestContainer, binding_headupTimeWPContainer,
          binding_headupTrackContainer, mainLayout, mapScale, mapScalePositionHelper, mapview,
          navigationbarTint, overlayControlsBaselineBarrier, pbDisableHighlights, pbLockTracking,
          pbVerifyRoute, profileView, profileViewBaselineBarrier, statusbarTint, terrainControl,
          terrainControlBaseline, toolbar, binding_waypointsDrawer, weatherControl,
          weatherControlBaseline, weatherInfo);
    }
    // Reached only by a break, so id holds the first missing id in lookup order. getResourceName
    // turns the number into a package:type/entry string, so a missing mapview yields a name ending
    // in id/mapview.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the absence as NullPointerException rather than returning a partly filled binding.
    // No instance exists unless every required view was found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
