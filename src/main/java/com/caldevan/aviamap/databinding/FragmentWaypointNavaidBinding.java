/*
 * Gives typed access to the views of the fragment_waypoint_navaid layout: a title-and-bearing
 * block, a button bar and many label/value text pairs. inflate creates the root and passes it to
 * bind. bind then looks up every child by id in a fixed order and fails on the first required one
 * that is absent. When all are found, bind passes them in one constructor call to a binding whose
 * fields never change. Only the runway container may be missing; it is stored as null.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.waypoints.dialog.ButtonBar;

/**
 * Only the private constructor assigns fields, and only bind calls it, so every returned instance
 * is fully resolved against one view tree.
 */
public final class FragmentWaypointNavaidBinding implements ViewBinding {
  /**
   * Holds the view given to bind, which getRoot returns as is; after inflate with attaching, that
   * is still the inflated root and not its parent.
   */
  @NonNull
  private final View rootView;

  /**
   * This is the only optional field: bind stores whatever the lookup returns, so it is null when
   * the view tree holds no view with that id, and callers must check it before use.
   */
  @Nullable
  public final RelativeLayout WaypointDialogAirportRunwayContainer;

  /**
   * Most fields come in pairs, a value TextView plus one whose name ends in Head, and bind
   * requires both views of every pair.
   */
  @NonNull
  public final TextView WaypointDialogCoordinates;

  @NonNull
  public final TextView WaypointDialogCoordinatesHead;

  @NonNull
  public final TextView WaypointDialogDMEChannel;

  @NonNull
  public final TextView WaypointDialogDMEChannelHead;

  @NonNull
  public final TextView WaypointDialogDMEFrequency;

  @NonNull
  public final TextView WaypointDialogDMEFrequencyHead;

  @NonNull
  public final TextView WaypointDialogElevation;

  @NonNull
  public final TextView WaypointDialogElevationHead;

  @NonNull
  public final TextView WaypointDialogFrequency;

  @NonNull
  public final TextView WaypointDialogFrequencyHead;

  @NonNull
  public final TextView WaypointDialogIdent;

  @NonNull
  public final TextView WaypointDialogIdentHead;

  @NonNull
  public final TextView WaypointDialogInternalID;

  @NonNull
  public final TextView WaypointDialogInternalIDHead;

  @NonNull
  public final TextView WaypointDialogMagneticVariation;

  @NonNull
  public final TextView WaypointDialogMagneticVariationHead;

  @NonNull
  public final TextView WaypointDialogPowerType;

  @NonNull
  public final TextView WaypointDialogPowerTypeHead;

  @NonNull
  public final TextView WaypointDialogSlavedVariation;

  @NonNull
  public final TextView WaypointDialogSlavedVariationHead;

  /**
   * This holds a nested binding, built by passing the found container to
   * ViewWaypointTitleAndBearingBinding.bind, so its inner views are reached through it and not
   * through fields here.
   */
  @NonNull
  public final ViewWaypointTitleAndBearingBinding WaypointDialogTitleAndBearingContainer;

  @NonNull
  public final TextView WaypointDialogUsageType;

  @NonNull
  public final TextView WaypointDialogUsageTypeHead;

  /**
   * This is a ButtonBar, not a plain view; bind looks it up last and requires it.
   */
  @NonNull
  public final ButtonBar buttonBar;

  /**
   * The parameters must stay in the same order as the arguments in bind's constructor call. Most
   * of them share the type TextView, so swapping two would still compile but put views into the
   * wrong fields.
   */
  private FragmentWaypointNavaidBinding(@NonNull View rootView,
      @Nullable RelativeLayout WaypointDialogAirportRunwayContainer,
      @NonNull TextView WaypointDialogCoordinates, @NonNull TextView WaypointDialogCoordinatesHead,
      @NonNull TextView WaypointDialogDMEChannel, @NonNull TextView WaypointDialogDMEChannelHead,
      @NonNull TextView WaypointDialogDMEFrequency,
      @NonNull TextView WaypointDialogDMEFrequencyHead,
      @NonNull TextView WaypointDialogElevation, @NonNull TextView WaypointDialogElevationHead,
      @NonNull TextView WaypointDialogFrequency, @NonNull TextView WaypointDialogFrequencyHead,
      @NonNull TextView WaypointDialogIdent, @NonNull TextView WaypointDialogIdentHead,
      @NonNull TextView WaypointDialogInternalID,
      @NonNull TextView WaypointDialogInternalIDHead,
      @NonNull TextView WaypointDialogMagneticVariation,
      @NonNull TextView WaypointDialogMagneticVariationHead,
      @NonNull TextView WaypointDialogPowerType, @NonNull TextView WaypointDialogPowerTypeHead,
      @NonNull TextView WaypointDialogSlavedVariation,
      @NonNull TextView WaypointDialogSlavedVariationHead,
      @NonNull ViewWaypointTitleAndBearingBinding WaypointDialogTitleAndBearingContainer,
      @NonNull TextView WaypointDialogUsageType, @NonNull TextView WaypointDialogUsageTypeHead,
      @NonNull ButtonBar buttonBar) {
    this.rootView = rootView;
    this.WaypointDialogAirportRunwayContainer = WaypointDialogAirportRunwayContainer;
    this.WaypointDialogCoordinates = WaypointDialogCoordinates;
    this.WaypointDialogCoordinatesHead = WaypointDialogCoordinatesHead;
    this.WaypointDialogDMEChannel = WaypointDialogDMEChannel;
    this.WaypointDialogDMEChannelHead = WaypointDialogDMEChannelHead;
    this.WaypointDialogDMEFrequency = WaypointDialogDMEFrequency;
    this.WaypointDialogDMEFrequencyHead = WaypointDialogDMEFrequencyHead;
    this.WaypointDialogElevation = WaypointDialogElevation;
    this.WaypointDialogElevationHead = WaypointDialogElevationHead;
    this.WaypointDialogFrequency = WaypointDialogFrequency;
    this.WaypointDialogFrequencyHead = WaypointDialogFrequencyHead;
    this.WaypointDialogIdent = WaypointDialogIdent;
    this.WaypointDialogIdentHead = WaypointDialogIdentHead;
    this.WaypointDialogInternalID = WaypointDialogInternalID;
    this.WaypointDialogInternalIDHead = WaypointDialogInternalIDHead;
    this.WaypointDialogMagneticVariation = WaypointDialogMagneticVariation;
    this.WaypointDialogMagneticVariationHead = WaypointDialogMagneticVariationHead;
    this.WaypointDialogPowerType = WaypointDialogPowerType;
    this.WaypointDialogPowerTypeHead = WaypointDialogPowerTypeHead;
    this.WaypointDialogSlavedVariation = WaypointDialogSlavedVariation;
    this.WaypointDialogSlavedVariationHead = WaypointDialogSlavedVariationHead;
    this.WaypointDialogTitleAndBearingContainer = WaypointDialogTitleAndBearingContainer;
    this.WaypointDialogUsageType = WaypointDialogUsageType;
    this.WaypointDialogUsageTypeHead = WaypointDialogUsageTypeHead;
    this.buttonBar = buttonBar;
  }

  /**
   * Returns the root stored at bind time, typed as plain View because the layout root is not
   * narrowed here.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaypointNavaidBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attaching, so the root gets no layout params from the
    // root element until some container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaypointNavaidBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false, so the inflated root comes back and not the parent. The
    // parent still shapes the root's layout params, and attaching happens by hand below.
    View root = inflater.inflate(R.layout.fragment_waypoint_navaid, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after the view is added, but the lookups only search below root, so the
    // result is the same either way.
    return bind(root);
  }

  @NonNull
  public static FragmentWaypointNavaidBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed required lookup breaks out of this block with id set to the id that failed. The
    // code after the block is reached only that way, because success returns from inside.
    missingId: {
      // The lookup uses the id directly and never sets id, so a missing runway container neither
      // stops bind nor shows up in an error message.
      RelativeLayout WaypointDialogAirportRunwayContainer = ViewBindings.findChildViewById(rootView, R.id.WaypointDialog_AirportRunwayContainer);

      // Lookups run in this order and stop at the first absence: if both DMEChannel and UsageType
      // views are missing, the exception names WaypointDialog_DMEChannel.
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

      id = R.id.WaypointDialog_DMEChannel;
      TextView WaypointDialogDMEChannel = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogDMEChannel == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_DMEChannelHead;
      TextView WaypointDialogDMEChannelHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogDMEChannelHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_DMEFrequency;
      TextView WaypointDialogDMEFrequency = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogDMEFrequency == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_DMEFrequencyHead;
      TextView WaypointDialogDMEFrequencyHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogDMEFrequencyHead == null) {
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

      id = R.id.WaypointDialog_Frequency;
      TextView WaypointDialogFrequency = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogFrequency == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_FrequencyHead;
      TextView WaypointDialogFrequencyHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogFrequencyHead == null) {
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

      id = R.id.WaypointDialog_MagneticVariation;
      TextView WaypointDialogMagneticVariation = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogMagneticVariation == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_MagneticVariationHead;
      TextView WaypointDialogMagneticVariationHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogMagneticVariationHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_PowerType;
      TextView WaypointDialogPowerType = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogPowerType == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_PowerTypeHead;
      TextView WaypointDialogPowerTypeHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogPowerTypeHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_SlavedVariation;
      TextView WaypointDialogSlavedVariation = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogSlavedVariation == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_SlavedVariationHead;
      TextView WaypointDialogSlavedVariationHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogSlavedVariationHead == null) {
        break missingId;
      }

      // The container is found as a plain View because only its nested binding is kept, not the
      // view itself.
      id = R.id.WaypointDialog_TitleAndBearing_Container;
      View WaypointDialogTitleAndBearingContainer = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogTitleAndBearingContainer == null) {
        break missingId;
      }
      // The nested binding is built here, before the remaining lookups. If a later required view
      // such as UsageType is missing, this binding is built and then dropped when bind throws.
      ViewWaypointTitleAndBearingBinding binding_WaypointDialogTitleAndBearingContainer = ViewWaypointTitleAndBearingBinding.bind(WaypointDialogTitleAndBearingContainer);

      id = R.id.WaypointDialog_UsageType;
      TextView WaypointDialogUsageType = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogUsageType == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_UsageTypeHead;
      TextView WaypointDialogUsageTypeHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogUsageTypeHead == null) {
        break missingId;
      }

      // This is the last required lookup; once it succeeds, every @NonNull field has a value.
      id = R.id.buttonBar;
      ButtonBar buttonBar = ViewBindings.findChildViewById(rootView, id);
      if (buttonBar == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameters one for one; the compiler
      // cannot catch two TextView arguments that trade places.
      return new FragmentWaypointNavaidBinding(rootView, WaypointDialogAirportRunwayContainer,
          WaypointDialogCoordinates, WaypointDialogCoordinatesHead, WaypointDialogDMEChannel,
          WaypointDialogDMEChannelHead, WaypointDialogDMEFrequency, WaypointDialogDMEFrequencyHead,
          WaypointDialogElevation, WaypointDialogElevationHead, WaypointDialogFrequency,
          WaypointDialogFrequencyHead, WaypointDialogIdent, WaypointDialogIdentHead,
          WaypointDialogInternalID, WaypointDialogInternalIDHead, WaypointDialogMagneticVariation,
          WaypointDialogMagneticVariationHead, WaypointDialogPowerType,
          WaypointDialogPowerTypeHead, WaypointDialogSlavedVariation,
          WaypointDialogSlavedVariationHead, binding_WaypointDialogTitleAndBearingContainer,
          WaypointDialogUsageType, WaypointDialogUsageTypeHead, buttonBar);
    }
    // Resources.getResourceName gives the package:type/entry name of the failing id, so the
    // message names the view and not a number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view shows up as a NullPointerException with this message, not as a checked
    // exception, so callers that want to handle it must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
