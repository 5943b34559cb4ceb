/*
 * Gives typed access to the views of the settings_flightpath_and_route layout, whose root must be
 * a ScrollView. inflate creates that layout and passes the root to bind. bind looks up each of the
 * ten child views by id and requires all of them. It then casts the root to ScrollView and builds
 * the binding. Any missing view makes bind throw, so a returned binding has every field filled.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.FancyComboBox;

import com.caldevan.aviamap.R;

/**
 * Unlike a binding with a plain View root, this one keeps the root as a ScrollView, and getRoot
 * returns that narrower type.
 */
public final class SettingsFlightpathAndRouteBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * FancyComboBox comes from an outside views library; bind finds it by id like any other view and
   * requires it.
   */
  @NonNull
  public final FancyComboBox fancycomboAircraftIcons;

  /**
   * The bottom Space is required too: bind fails when it is absent, even though it only takes up
   * room.
   */
  @NonNull
  public final Space insetBottom;

  @NonNull
  public final SurfaceView setFlightPathAndRoutePreview;

  @NonNull
  public final TextView setProjectedFlightPathBottomInfo;

  @NonNull
  public final SeekBar setProjectedFlightPathLength;

  @NonNull
  public final TextView setProjectedFlightPathLengthDisplay;

  @NonNull
  public final RadioButton setProjectedFlightPathRadioLong;

  @NonNull
  public final RadioButton setProjectedFlightPathRadioShort;

  @NonNull
  public final TextView setProjectedFlightPathTopInfo;

  @NonNull
  public final CheckBox setRouteDrawRouteToNextWP;

  private SettingsFlightpathAndRouteBinding(@NonNull ScrollView rootView,
      @NonNull FancyComboBox fancycomboAircraftIcons, @NonNull Space insetBottom,
      @NonNull SurfaceView setFlightPathAndRoutePreview,
      @NonNull TextView setProjectedFlightPathBottomInfo,
      @NonNull SeekBar setProjectedFlightPathLength,
      @NonNull TextView setProjectedFlightPathLengthDisplay,
      @NonNull RadioButton setProjectedFlightPathRadioLong,
      @NonNull RadioButton setProjectedFlightPathRadioShort,
      @NonNull TextView setProjectedFlightPathTopInfo,
      @NonNull CheckBox setRouteDrawRouteToNextWP) {
    this.rootView = rootView;
    this.fancycomboAircraftIcons = fancycomboAircraftIcons;
    this.insetBottom = insetBottom;
    this.setFlightPathAndRoutePreview = setFlightPathAndRoutePreview;
    this.setProjectedFlightPathBottomInfo = setProjectedFlightPathBottomInfo;
    this.setProjectedFlightPathLength = setProjectedFlightPathLength;
    this.setProjectedFlightPathLengthDisplay = setProjectedFlightPathLengthDisplay;
    this.setProjectedFlightPathRadioLong = setProjectedFlightPathRadioLong;
    this.setProjectedFlightPathRadioShort = setProjectedFlightPathRadioShort;
    this.setProjectedFlightPathTopInfo = setProjectedFlightPathTopInfo;
    this.setRouteDrawRouteToNextWP = setRouteDrawRouteToNextWP;
  }

  /**
   * The covariant return type lets callers use the ScrollView without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsFlightpathAndRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsFlightpathAndRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false, so the call returns the layout root and not the parent,
    // while the parent still shapes its layout params.
    View root = inflater.inflate(R.layout.settings_flightpath_and_route, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsFlightpathAndRouteBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labeled block with id holding the id that failed. Success
    // returns from inside, so the code after the block runs only on failure.
    missingId: {
      // Lookups stop at the first missing view: if both this combo box and the preview surface are
      // missing, only fancycombo_AircraftIcons is reported.
      id = R.id.fancycombo_AircraftIcons;
      FancyComboBox fancycomboAircraftIcons = ViewBindings.findChildViewById(rootView, id);
      if (fancycomboAircraftIcons == null) {
        break missingId;
      }

      id = R.id.insetBottom;
      Space insetBottom = ViewBindings.findChildViewById(rootView, id);
      if (insetBottom == null) {
        break missingId;
      }

      // The preview is a SurfaceView; this binding only finds it and does nothing to set up its
      // surface.
      id = R.id.setFlightPathAndRoute_Preview;
      SurfaceView setFlightPathAndRoutePreview = ViewBindings.findChildViewById(rootView, id);
      if (setFlightPathAndRoutePreview == null) {
        break missingId;
      }

      id = R.id.setProjectedFlightPath_BottomInfo;
      TextView setProjectedFlightPathBottomInfo = ViewBindings.findChildViewById(rootView, id);
      if (setProjectedFlightPathBottomInfo == null) {
        break missingId;
      }

      id = R.id.setProjectedFlightPath_Length;
      SeekBar setProjectedFlightPathLength = ViewBindings.findChildViewById(rootView, id);
      if (setProjectedFlightPathLength == null) {
        break missingId;
      }

      id = R.id.setProjectedFlightPath_LengthDisplay;
      TextView setProjectedFlightPathLengthDisplay = ViewBindings.findChildViewById(rootView, id);
      if (setProjectedFlightPathLengthDisplay == null) {
        break missingId;
      }

      id = R.id.setProjectedFlightPath_RadioLong;
      RadioButton setProjectedFlightPathRadioLong = ViewBindings.findChildViewById(rootView, id);
      if (setProjectedFlightPathRadioLong == null) {
        break missingId;
      }

      id = R.id.setProjectedFlightPath_RadioShort;
      RadioButton setProjectedFlightPathRadioShort = ViewBindings.findChildViewById(rootView, id);
      if (setProjectedFlightPathRadioShort == null) {
        break missingId;
      }

      id = R.id.setProjectedFlightPath_TopInfo;
      TextView setProjectedFlightPathTopInfo = ViewBindings.findChildViewById(rootView, id);
      if (setProjectedFlightPathTopInfo == null) {
        break missingId;
      }

      id = R.id.setRoute_DrawRouteToNextWP;
      CheckBox setRouteDrawRouteToNextWP = ViewBindings.findChildViewById(rootView, id);
      if (setRouteDrawRouteToNextWP == null) {
        break missingId;
      }

      // The cast to ScrollView comes after every lookup has succeeded. A root that is not a
      // ScrollView throws ClassCastException, but a missing child reports its NullPointerException
      // first.
      return new SettingsFlightpathAndRouteBinding((ScrollView) rootView, fancycomboAircraftIcons,
          insetBottom, setFlightPathAndRoutePreview, setProjectedFlightPathBottomInfo,
          setProjectedFlightPathLength, setProjectedFlightPathLengthDisplay,
          setProjectedFlightPathRadioLong, setProjectedFlightPathRadioShort,
          setProjectedFlightPathTopInfo, setRouteDrawRouteToNextWP);
    }
    // Resources.getResourceName turns the failing id into its package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
