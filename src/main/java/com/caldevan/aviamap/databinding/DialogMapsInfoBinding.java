/*
 * Holds typed references to the views of the maps info dialog layout: two LinearLayouts and five
 * TextViews under a ScrollView root. Callers either inflate the layout through an inflate overload
 * or bind a view that already exists. Both routes end in bind, which looks up all seven children
 * and builds the holder only when every one is found. The fields are final and public, so once it
 * is built the holder is a fixed set of references from ids to views.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class DialogMapsInfoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout mapsDemCacheInfoContainer;

  @NonNull
  public final TextView mapsDemCacheInfoTitle;

  @NonNull
  public final TextView mapsDemCacheInfoValue;

  @NonNull
  public final TextView mapsInfoMsg;

  @NonNull
  public final LinearLayout mapsUpdateContainer;

  @NonNull
  public final TextView mapsUpdateTitle;

  @NonNull
  public final TextView mapsUpdateValue;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * was found.
   */
  private DialogMapsInfoBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout mapsDemCacheInfoContainer, @NonNull TextView mapsDemCacheInfoTitle,
      @NonNull TextView mapsDemCacheInfoValue, @NonNull TextView mapsInfoMsg,
      @NonNull LinearLayout mapsUpdateContainer, @NonNull TextView mapsUpdateTitle,
      @NonNull TextView mapsUpdateValue) {
    this.rootView = rootView;
    this.mapsDemCacheInfoContainer = mapsDemCacheInfoContainer;
    this.mapsDemCacheInfoTitle = mapsDemCacheInfoTitle;
    this.mapsDemCacheInfoValue = mapsDemCacheInfoValue;
    this.mapsInfoMsg = mapsInfoMsg;
    this.mapsUpdateContainer = mapsUpdateContainer;
    this.mapsUpdateTitle = mapsUpdateTitle;
    this.mapsUpdateValue = mapsUpdateValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMapsInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived layout parameters and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMapsInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent but never attaching here lets the parent supply layout
    // parameters. The returned root stays the ScrollView, and addView does the attaching only when
    // it is asked for.
    View root = inflater.inflate(R.layout.dialog_maps_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMapsInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block gives every failed lookup one exit: break skips the return and lands on
    // the throw, with id still holding the id that was not found. Lookups run in field order, so
    // only the first missing view is reported. For example, if the first three are present and
    // maps_info_msg is absent, the message names maps_info_msg even when later ids are missing
    // too.
    missingId: {
      id = R.id.maps_DemCacheInfoContainer;
      LinearLayout mapsDemCacheInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapsDemCacheInfoContainer == null) {
        break missingId;
      }

      id = R.id.maps_DemCacheInfoTitle;
      TextView mapsDemCacheInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (mapsDemCacheInfoTitle == null) {
        break missingId;
      }

      id = R.id.maps_DemCacheInfoValue;
      TextView mapsDemCacheInfoValue = ViewBindings.findChildViewById(rootView, id);
      if (mapsDemCacheInfoValue == null) {
        break missingId;
      }

      id = R.id.maps_info_msg;
      TextView mapsInfoMsg = ViewBindings.findChildViewById(rootView, id);
      if (mapsInfoMsg == null) {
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

      // The cast requires the layout's root to be a ScrollView; any other root class fails here
      // with ClassCastException.
      return new DialogMapsInfoBinding((ScrollView) rootView, mapsDemCacheInfoContainer,
          mapsDemCacheInfoTitle, mapsDemCacheInfoValue, mapsInfoMsg, mapsUpdateContainer,
          mapsUpdateTitle, mapsUpdateValue);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception text
    // shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
