/*
 * Gives typed access to the views of the fragment_waypoint_airport layout, whose root must be a
 * LinearLayout. Both inflate methods end in bind, which looks up each child by id in a fixed order
 * and passes the results to the private constructor. Lookups come in two kinds: required ones
 * break out to a NullPointerException naming the id, and optional ones are stored as found,
 * possibly null. Three containers are wrapped in nested binding classes through their own bind
 * methods, so callers reach those children through the nested objects instead of raw views. The
 * airspaces container is optional; the title-and-bearing and fuel containers are required.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.material.MaterialButton;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.waypoints.dialog.ButtonBar;
import com.caldevan.aviamap.waypoints.dialog.PlannedAltitudeView;

public final class FragmentWaypointAirportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout WaypointDialogAirportContainer;

  /**
   * Null whenever the inflated tree has no view with this id; bind does not treat its absence as
   * an error, so callers must test it before use.
   */
  @Nullable
  public final RelativeLayout WaypointDialogAirportRunwayContainer;

  @NonNull
  public final TextView WaypointDialogAirportType;

  @NonNull
  public final TextView WaypointDialogAirportTypeHead;

  /**
   * A nested binding rather than a view: bind builds it only when the container view exists, so it
   * is null exactly when that lookup returned null.
   */
  @Nullable
  public final ViewWaypointAirspacesBinding WaypointDialogAirspacesContainer;

  @NonNull
  public final TextView WaypointDialogCoordinates;

  @NonNull
  public final TextView WaypointDialogCoordinatesHead;

  @NonNull
  public final TextView WaypointDialogElevation;

  @NonNull
  public final TextView WaypointDialogElevationHead;

  @NonNull
  public final TextView WaypointDialogFrequencies;

  @NonNull
  public final TextView WaypointDialogFrequenciesHead;

  @NonNull
  public final MaterialButton WaypointDialogGetWeather;

  @NonNull
  public final TextView WaypointDialogHeliSurface;

  @NonNull
  public final TextView WaypointDialogHeliSurfaceHead;

  @NonNull
  public final TextView WaypointDialogIdent;

  @NonNull
  public final TextView WaypointDialogIdentHead;

  @NonNull
  public final TextView WaypointDialogInternalID;

  @NonNull
  public final TextView WaypointDialogInternalIDHead;

  @NonNull
  public final TextView WaypointDialogNationalID;

  @NonNull
  public final TextView WaypointDialogNationalIDHead;

  @NonNull
  public final RelativeLayout WaypointDialogPlanningContainer;

  @Nullable
  public final TextView WaypointDialogPlanningHead;

  @NonNull
  public final TextView WaypointDialogPrivateUseOnly;

  @NonNull
  public final TextView WaypointDialogRunwaysHead;

  @NonNull
  public final LinearLayout WaypointDialogRunwaysList;

  @NonNull
  public final TextView WaypointDialogScheduledService;

  /**
   * Held as a plain View, since only its presence or absence is typed here; it may be null.
   */
  @Nullable
  public final View WaypointDialogSecondRowDummyContainer;

  /**
   * Required nested binding; bind checks the container view for null before wrapping it, so this
   * field is never null.
   */
  @NonNull
  public final ViewWaypointTitleAndBearingBinding WaypointDialogTitleAndBearingContainer;

  @NonNull
  public final TextView WaypointDialogTrafficPattern;

  @NonNull
  public final TextView WaypointDialogTrafficPatternHead;

  @NonNull
  public final ButtonBar buttonBar;

  /**
   * Optional LinearLayout; null if the layout lacks this id.
   */
  @Nullable
  public final LinearLayout linearLayout1;

  /**
   * Found by the platform id android.R.id.tabcontent, not an app id, so it matches a view declared
   * with the framework's tab content id; it may be null.
   */
  @Nullable
  public final FrameLayout tabcontent;

  /**
   * Uses the app's own R.id.tabhost, while its tab strip and content use platform ids; all three
   * are optional and are bound independently, so any mix of them may be null.
   */
  @Nullable
  public final TabHost tabhost;

  /**
   * Found by the platform id android.R.id.tabs; null when absent.
   */
  @Nullable
  public final TabWidget tabs;

  /**
   * Required nested binding for the fuel container; bind checks the raw view before wrapping it.
   */
  @NonNull
  public final ViewWaypointFuelBinding waypointDialogFuelContainer;

  @NonNull
  public final PlannedAltitudeView waypointDialogPlannedAltitude;

  @NonNull
  public final MaterialButton waypointDialogPlanningConfirm;

  /**
   * Takes the nested binding objects, not their raw container views, and stores every argument as
   * given. Only bind calls it, after all required lookups have succeeded.
   */
  private FragmentWaypointAirportBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout WaypointDialogAirportContainer,
      @Nullable RelativeLayout WaypointDialogAirportRunwayContainer,
      @NonNull TextView WaypointDialogAirportType, @NonNull TextView WaypointDialogAirportTypeHead,
      @Nullable ViewWaypointAirspacesBinding WaypointDialogAirspacesContainer,
      @NonNull TextView WaypointDialogCoordinates, @NonNull TextView WaypointDialogCoordinatesHead,
      @NonNull TextView WaypointDialogElevation, @NonNull TextView WaypointDialogElevationHead,
      @NonNull TextView WaypointDialogFrequencies,
      @NonNull TextView WaypointDialogFrequenciesHead,
      @NonNull MaterialButton WaypointDialogGetWeather,
      @NonNull TextView WaypointDialogHeliSurface,
      @NonNull TextView WaypointDialogHeliSurfaceHead, @NonNull TextView WaypointDialogIdent,
      @NonNull TextView WaypointDialogIdentHead, @NonNull TextView WaypointDialogInternalID,
      @NonNull TextView WaypointDialogInternalIDHead,
      @NonNull TextView WaypointDialogNationalID,
      @NonNull TextView WaypointDialogNationalIDHead,
      @NonNull RelativeLayout WaypointDialogPlanningContainer,
      @Nullable TextView WaypointDialogPlanningHead,
      @NonNull TextView WaypointDialogPrivateUseOnly,
      @NonNull TextView WaypointDialogRunwaysHead,
      @NonNull LinearLayout WaypointDialogRunwaysList,
      @NonNull TextView WaypointDialogScheduledService,
      @Nullable View WaypointDialogSecondRowDummyContainer,
      @NonNull ViewWaypointTitleAndBearingBinding WaypointDialogTitleAndBearingContainer,
      @NonNull TextView WaypointDialogTrafficPattern,
      @NonNull TextView WaypointDialogTrafficPatternHead, @NonNull ButtonBar buttonBar,
      @Nullable LinearLayout linearLayout1, @Nullable FrameLayout tabcontent,
      @Nullable TabHost tabhost, @Nullable TabWidget tabs,
      @NonNull ViewWaypointFuelBinding waypointDialogFuelContainer,
      @NonNull PlannedAltitudeView waypointDialogPlannedAltitude,
      @NonNull MaterialButton waypointDialogPlanningConfirm) {
    this.rootView = rootView;
    this.WaypointDialogAirportContainer = WaypointDialogAirportContainer;
    this.WaypointDialogAirportRunwayContainer = WaypointDialogAirportRunwayContainer;
    this.WaypointDialogAirportType = WaypointDialogAirportType;
    this.WaypointDialogAirportTypeHead = WaypointDialogAirportTypeHead;
    this.WaypointDialogAirspacesContainer = WaypointDialogAirspacesContainer;
    this.WaypointDialogCoordinates = WaypointDialogCoordinates;
    this.WaypointDialogCoordinatesHead = WaypointDialogCoordinatesHead;
    this.WaypointDialogElevation = WaypointDialogElevation;
    this.WaypointDialogElevationHead = WaypointDialogElevationHead;
    this.WaypointDialogFrequencies = WaypointDialogFrequencies;
    this.WaypointDialogFrequenciesHead = WaypointDialogFrequenciesHead;
    this.WaypointDialogGetWeather = WaypointDialogGetWeather;
    this.WaypointDialogHeliSurface = WaypointDialogHeliSurface;
    this.WaypointDialogHeliSurfaceHead = WaypointDialogHeliSurfaceHead;
    this.WaypointDialogIdent = WaypointDialogIdent;
    this.WaypointDialogIdentHead = WaypointDialogIdentHead;
    this.WaypointDialogInternalID = WaypointDialogInternalID;
    this.WaypointDialogInternalIDHead = WaypointDialogInternalIDHead;
    this.WaypointDialogNationalID = WaypointDialogNationalID;
    this.WaypointDialogNationalIDHead = WaypointDialogNationalIDHead;
    this.WaypointDialogPlanningContainer = WaypointDialogPlanningContainer;
    this.WaypointDialogPlanningHead = WaypointDialogPlanningHead;
    this.WaypointDialogPrivateUseOnly = WaypointDialogPrivateUseOnly;
    this.WaypointDialogRunwaysHead = WaypointDialogRunwaysHead;
    this.WaypointDialogRunwaysList = WaypointDialogRunwaysList;
    this.WaypointDialogScheduledService = WaypointDialogScheduledService;
    this.WaypointDialogSecondRowDummyContainer = WaypointDialogSecondRowDummyContainer;
    this.WaypointDialogTitleAndBearingContainer = WaypointDialogTitleAndBearingContainer;
    this.WaypointDialogTrafficPattern = WaypointDialogTrafficPattern;
    this.WaypointDialogTrafficPatternHead = WaypointDialogTrafficPatternHead;
    this.buttonBar = buttonBar;
    this.linearLayout1 = linearLayout1;
    this.tabcontent = tabcontent;
    this.tabhost = tabhost;
    this.tabs = tabs;
    this.waypointDialogFuelContainer = waypointDialogFuelContainer;
    this.waypointDialogPlannedAltitude = waypointDialogPlannedAltitude;
    this.waypointDialogPlanningConfirm = waypointDialogPlanningConfirm;
  }

  /**
   * Returns the LinearLayout that bind cast and stored, that is, the view passed to bind or the
   * one inflate created.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaypointAirportBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout attributes are not turned into LayoutParams until a
    // container adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaypointAirportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached so that bind runs on the bare view; a parent, when given, still
    // supplies LayoutParams for the root.
    View root = inflater.inflate(R.layout.fragment_waypoint_airport, parent, false);
    // Attaches by hand after inflation. If attachToParent is true and parent is null, addView
    // throws a NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaypointAirportBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the error below, with its id;
    // optional views may stay null.
    int id;
    // Labeled block: only the required lookups can break out, and each does so with id still
    // holding the id just tried, so the error always names the first required view found missing.
    missingId: {
      id = R.id.WaypointDialog_AirportContainer;
      RelativeLayout WaypointDialogAirportContainer = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogAirportContainer == null) {
        break missingId;
      }

      // Optional lookup with no check; the next assignment overwrites id, so an absent view here
      // is never reported and the field stays null.
      id = R.id.WaypointDialog_AirportRunwayContainer;
      RelativeLayout WaypointDialogAirportRunwayContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.WaypointDialog_AirportType;
      TextView WaypointDialogAirportType = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogAirportType == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_AirportTypeHead;
      TextView WaypointDialogAirportTypeHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogAirportTypeHead == null) {
        break missingId;
      }

      // Looked up as a plain View because it is wrapped in a nested binding below instead of being
      // stored directly.
      id = R.id.WaypointDialog_AirspacesContainer;
      View WaypointDialogAirspacesContainer = ViewBindings.findChildViewById(rootView, id);
      ViewWaypointAirspacesBinding WaypointDialogAirspacesContainer_;
      // Wraps the container only when it exists, since a nested bind is given a non-null root.
      // When it is absent, the null passes through to the nullable field.
      if (WaypointDialogAirspacesContainer != null) {
        WaypointDialogAirspacesContainer_ = ViewWaypointAirspacesBinding.bind(WaypointDialogAirspacesContainer);
      } else {
        WaypointDialogAirspacesContainer_ = null;
      }

      id = R.id.WaypointDialog_Coordinates;
      TextView WaypointDialogCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogCoordinates == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_CoordinatesHead;
      TextView WaypointDialogCoordinatesHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogCoordinatesHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_Elevation;
      TextView WaypointDialogElevation = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogElevation == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_ElevationHead;
      TextView WaypointDialogElevationHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogElevationHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_Frequencies;
      TextView WaypointDialogFrequencies = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogFrequencies == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_FrequenciesHead;
      TextView WaypointDialogFrequenciesHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogFrequenciesHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_getWeather;
      MaterialButton WaypointDialogGetWeather = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogGetWeather == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_HeliSurface;
      TextView WaypointDialogHeliSurface = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogHeliSurface == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_HeliSurfaceHead;
      TextView WaypointDialogHeliSurfaceHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogHeliSurfaceHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_Ident;
      TextView WaypointDialogIdent = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogIdent == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_IdentHead;
      TextView WaypointDialogIdentHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogIdentHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_InternalID;
      TextView WaypointDialogInternalID = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogInternalID == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_InternalIDHead;
      TextView WaypointDialogInternalIDHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogInternalIDHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_NationalID;
      TextView WaypointDialogNationalID = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogNationalID == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_NationalIDHead;
      TextView WaypointDialogNationalIDHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogNationalIDHead == null) {
        break missingId;
      }

      // Required container; a missing one ends the lookups here with this id in the error.
      id = R.id.WaypointDialog_PlanningContainer;
      RelativeLayout WaypointDialogPlanningContainer = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogPlanningContainer == null) {
        break missingId;
      }

      // Optional heading: a null result is kept and the lookups carry on.
      id = R.id.WaypointDialog_PlanningHead;
      TextView WaypointDialogPlanningHead = ViewBindings.findChildViewById(rootView, id);

      id = R.id.WaypointDialog_PrivateUseOnly;
      TextView WaypointDialogPrivateUseOnly = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogPrivateUseOnly == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_RunwaysHead;
      TextView WaypointDialogRunwaysHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogRunwaysHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_RunwaysList;
      LinearLayout WaypointDialogRunwaysList = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogRunwaysList == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_ScheduledService;
      TextView WaypointDialogScheduledService = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogScheduledService == null) {
        break missingId;
      }

      // Optional and never cast, so any view type with this id is accepted.
      id = R.id.WaypointDialog_SecondRowDummyContainer;
      View WaypointDialogSecondRowDummyContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.WaypointDialog_TitleAndBearing_Container;
      // The raw container is needed first so that a missing one is reported under this id; only
      // then does the nested class bind its children from it.
      View WaypointDialogTitleAndBearingContainer = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogTitleAndBearingContainer == null) {
        break missingId;
      }
      // No null branch is needed here, because the break above has already ruled out a null
      // container.
      ViewWaypointTitleAndBearingBinding WaypointDialogTitleAndBearingContainer_ = ViewWaypointTitleAndBearingBinding.bind(WaypointDialogTitleAndBearingContainer);

      id = R.id.WaypointDialog_TrafficPattern;
      TextView WaypointDialogTrafficPattern = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogTrafficPattern == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_TrafficPatternHead;
      TextView WaypointDialogTrafficPatternHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogTrafficPatternHead == null) {
        break missingId;
      }

      id = R.id.buttonBar;
      ButtonBar buttonBar = ViewBindings.findChildViewById(rootView, id);
      if (buttonBar == null) {
        break missingId;
      }

      // Optional; this and the three tab-related lookups below never break, so a layout without
      // tabs still binds.
      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);

      // The framework's id namespace; if this were a required view, getResourceName would report
      // it under the android package, not the app's.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tabhost;
      TabHost tabhost = ViewBindings.findChildViewById(rootView, id);

      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);

      // Required, unlike the airspaces container: a null result breaks out with this id before the
      // nested binding is built.
      id = R.id.waypointDialog_Fuel_Container;
      View waypointDialogFuelContainer = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogFuelContainer == null) {
        break missingId;
      }
      // Wrapped straight after the null check, so the fuel binding always has a real container as
      // its root.
      ViewWaypointFuelBinding waypointDialogFuelContainer_ = ViewWaypointFuelBinding.bind(waypointDialogFuelContainer);

      id = R.id.waypointDialog_PlannedAltitude;
      PlannedAltitudeView waypointDialogPlannedAltitude = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogPlannedAltitude == null) {
        break missingId;
      }

      id = R.id.waypointDialog_Planning_confirm;
      MaterialButton waypointDialogPlanningConfirm = ViewBindings.findChildViewById(rootView, id);
      if (waypointDialogPlanningConfirm == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here. The underscore-suffixed locals are the nested bindings, passed in
      // place of their raw views.
      return new FragmentWaypointAirportBinding((LinearLayout) rootView,
          WaypointDialogAirportContainer, WaypointDialogAirportRunwayContainer,
          WaypointDialogAirportType, WaypointDialogAirportTypeHead,
          WaypointDialogAirspacesContainer_, WaypointDialogCoordinates,
          WaypointDialogCoordinatesHead, WaypointDialogElevation, WaypointDialogElevationHead,
          WaypointDialogFrequencies, WaypointDialogFrequenciesHead, WaypointDialogGetWeather,
          WaypointDialogHeliSurface, WaypointDialogHeliSurfaceHead, WaypointDialogIdent,
          WaypointDialogIdentHead, WaypointDialogInternalID, WaypointDialogInternalIDHead,
          WaypointDialogNationalID, WaypointDialogNationalIDHead, WaypointDialogPlanningContainer,
          WaypointDialogPlanningHead, WaypointDialogPrivateUseOnly, WaypointDialogRunwaysHead,
          WaypointDialogRunwaysList, WaypointDialogScheduledService,
          WaypointDialogSecondRowDummyContainer, WaypointDialogTitleAndBearingContainer_,
          WaypointDialogTrafficPattern, WaypointDialogTrafficPatternHead, buttonBar, linearLayout1,
          tabcontent, tabhost, tabs, waypointDialogFuelContainer_, waypointDialogPlannedAltitude,
          waypointDialogPlanningConfirm);
    }
    // Reached only through a break after a required lookup, so id names a required view. For
    // example, if WaypointDialog_Elevation is absent, id still holds that id and the message ends
    // in id/WaypointDialog_Elevation. An id unknown to the resources makes getResourceName throw
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
