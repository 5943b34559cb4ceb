/*
 * Binds the dialog_maps_external_storage layout to a LinearLayout root that holds a TextView and a
 * RadioGroup. inflate creates the tree and calls bind. bind checks both ids in order and either
 * returns a binding with all three references set or throws a NullPointerException naming the
 * first missing id. The binding reads no state from its views, so callers read the RadioGroup
 * selection themselves.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class DialogMapsExternalStorageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mapsStorageLocationMsg;

  @NonNull
  public final RadioGroup mapsStorageLocationRadiogroup;

  private DialogMapsExternalStorageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mapsStorageLocationMsg,
      @NonNull RadioGroup mapsStorageLocationRadiogroup) {
    this.rootView = rootView;
    this.mapsStorageLocationMsg = mapsStorageLocationMsg;
    this.mapsStorageLocationRadiogroup = mapsStorageLocationRadiogroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMapsExternalStorageBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the new root stays detached from any hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMapsExternalStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here; attaching is the explicit addView below, which
    // fails on a null parent.
    View root = inflater.inflate(R.layout.dialog_maps_external_storage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMapsExternalStorageBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run for the message first, then the radio group, so if both are missing only
    // maps_storage_location_msg is reported.
    missingId: {
      id = R.id.maps_storage_location_msg;
      TextView mapsStorageLocationMsg = ViewBindings.findChildViewById(rootView, id);
      if (mapsStorageLocationMsg == null) {
        break missingId;
      }

      id = R.id.maps_storage_location_radiogroup;
      RadioGroup mapsStorageLocationRadiogroup = ViewBindings.findChildViewById(rootView, id);
      if (mapsStorageLocationRadiogroup == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top element is not a LinearLayout.
      return new DialogMapsExternalStorageBinding((LinearLayout) rootView, mapsStorageLocationMsg,
          mapsStorageLocationRadiogroup);
    }
    // Turns the failing numeric id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
