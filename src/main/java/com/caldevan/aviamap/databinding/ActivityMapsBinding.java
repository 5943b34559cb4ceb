/*
 * Holds typed references to the views of the activity_maps layout so callers reach them without
 * repeated lookups. Either inflate overload produces the layout and hands its root to bind. bind
 * looks up each required child by id in a fixed order and builds an instance only when every
 * lookup succeeds. Otherwise it throws, naming the first id it could not find. The root
 * LinearLayout is stored twice, as rootView for getRoot and as mapsLayout, so both name one
 * object, and every field is final, so a built instance never changes which views it points to.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.mapboxsdk.views.MapView;

import com.google.android.flexbox.FlexboxLayout;
import com.caldevan.aviamap.R;

public final class ActivityMapsBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes the same root view for this field and for mapsLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FlexboxLayout mapsDownloadInfoContainer;

  @NonNull
  public final FlexboxLayout mapsDownloadSettingsContainer;

  @NonNull
  public final ImageView mapsInfo;

  @NonNull
  public final LinearLayout mapsLayout;

  @NonNull
  public final TextView mapsSize2Download;

  @NonNull
  public final LinearLayout mapsSize2DownloadContainer;

  @NonNull
  public final TextView mapsSizeOnDevice;

  @NonNull
  public final LinearLayout mapsUpdateContainer;

  @NonNull
  public final TextView mapsUpdateTitle;

  @NonNull
  public final TextView mapsUpdateValue;

  @NonNull
  public final TextView mapsZoomLevelsDisplay;

  @NonNull
  public final MapView mapview;

  @NonNull
  public final SeekBar zoomLevelsSlider;

  /**
   * Reached only from bind, which has already checked every view argument for null before calling
   * it.
   */
  private ActivityMapsBinding(@NonNull LinearLayout rootView,
      @NonNull FlexboxLayout mapsDownloadInfoContainer,
      @NonNull FlexboxLayout mapsDownloadSettingsContainer, @NonNull ImageView mapsInfo,
      @NonNull LinearLayout mapsLayout, @NonNull TextView mapsSize2Download,
      @NonNull LinearLayout mapsSize2DownloadContainer, @NonNull TextView mapsSizeOnDevice,
      @NonNull LinearLayout mapsUpdateContainer, @NonNull TextView mapsUpdateTitle,
      @NonNull TextView mapsUpdateValue, @NonNull TextView mapsZoomLevelsDisplay,
      @NonNull MapView mapview, @NonNull SeekBar zoomLevelsSlider) {
    this.rootView = rootView;
    this.mapsDownloadInfoContainer = mapsDownloadInfoContainer;
    this.mapsDownloadSettingsContainer = mapsDownloadSettingsContainer;
    this.mapsInfo = mapsInfo;
    this.mapsLayout = mapsLayout;
    this.mapsSize2Download = mapsSize2Download;
    this.mapsSize2DownloadContainer = mapsSize2DownloadContainer;
    this.mapsSizeOnDevice = mapsSizeOnDevice;
    this.mapsUpdateContainer = mapsUpdateContainer;
    this.mapsUpdateTitle = mapsUpdateTitle;
    this.mapsUpdateValue = mapsUpdateValue;
    this.mapsZoomLevelsDisplay = mapsZoomLevelsDisplay;
    this.mapview = mapview;
    this.zoomLevelsSlider = zoomLevelsSlider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no parent-derived layout params and stays unattached
   * until the caller adds getRoot() somewhere itself.
   */
  @NonNull
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build matching layout params; attachment stays
    // false because an attaching inflate returns the parent rather than the layout's own root, and
    // bind needs that root.
    View root = inflater.inflate(R.layout.activity_maps, parent, false);
    // With attachToParent true, parent must be non-null, since a null parent fails here with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapsBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after any break out of missingId it names exactly the view
    // that was not found.
    int id;
    // A null lookup breaks out of this block to the throw below; reaching the return means all
    // twelve children were found.
    missingId: {
      id = R.id.maps_downloadInfo_Container;
      FlexboxLayout mapsDownloadInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapsDownloadInfoContainer == null) {
        break missingId;
      }

      id = R.id.maps_downloadSettings_Container;
      FlexboxLayout mapsDownloadSettingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapsDownloadSettingsContainer == null) {
        break missingId;
      }

      id = R.id.maps_info;
      ImageView mapsInfo = ViewBindings.findChildViewById(rootView, id);
      if (mapsInfo == null) {
        break missingId;
      }

      // No lookup and no id change here: mapsLayout is the root itself, and a root that is not a
      // LinearLayout fails with ClassCastException rather than with the missing-view message.
      LinearLayout mapsLayout = (LinearLayout) rootView;

      id = R.id.maps_Size2Download;
      TextView mapsSize2Download = ViewBindings.findChildViewById(rootView, id);
      if (mapsSize2Download == null) {
        break missingId;
      }

      id = R.id.maps_Size2Download_Container;
      LinearLayout mapsSize2DownloadContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapsSize2DownloadContainer == null) {
        break missingId;
      }

      id = R.id.maps_SizeOnDevice;
      TextView mapsSizeOnDevice = ViewBindings.findChildViewById(rootView, id);
      if (mapsSizeOnDevice == null) {
        break missingId;
      }

      id = R.id.maps_UpdateContainer;
      LinearLayout mapsUpdateContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapsUpdateContainer == null) {
        break missingId;
      }

      id = R.id.maps_UpdateTitle;
      TextView mapsUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (mapsUpdateTitle == null) {
        break missingId;
      }

      id = R.id.maps_UpdateValue;
      TextView mapsUpdateValue = ViewBindings.findChildViewById(rootView, id);
      if (mapsUpdateValue == null) {
        break missingId;
      }

      id = R.id.maps_zoomLevelsDisplay;
      TextView mapsZoomLevelsDisplay = ViewBindings.findChildViewById(rootView, id);
      if (mapsZoomLevelsDisplay == null) {
        break missingId;
      }

      id = R.id.mapview;
      MapView mapview = ViewBindings.findChildViewById(rootView, id);
      if (mapview == null) {
        break missingId;
      }

      id = R.id.zoom_levels_slider;
      SeekBar zoomLevelsSlider = ViewBindings.findChildViewById(rootView, id);
      if (zoomLevelsSlider == null) {
        break missingId;
      }

      return new ActivityMapsBinding((LinearLayout) rootView, mapsDownloadInfoContainer,
          mapsDownloadSettingsContainer, mapsInfo, mapsLayout, mapsSize2Download,
          mapsSize2DownloadContainer, mapsSizeOnDevice, mapsUpdateContainer, mapsUpdateTitle,
          mapsUpdateValue, mapsZoomLevelsDisplay, mapview, zoomLevelsSlider);
    }
    // Example: if both download containers are found but maps_info is not, id equals
    // R.id.maps_info and the message ends with its resource name in package:type/entry form, such
    // as com.caldevan.aviamap:id/maps_info; views later in the order are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
