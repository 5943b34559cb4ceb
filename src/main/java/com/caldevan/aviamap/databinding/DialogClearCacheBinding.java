/*
 * Binds the dialog_clear_cache layout, five CheckBoxes plus a title and a message TextView, to
 * typed fields. inflate builds the view tree and bind resolves each id beneath the root before
 * calling the private constructor, so a returned binding has all seven fields set. The first
 * missing view ends binding with a NullPointerException that names its resource.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class DialogClearCacheBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts its argument to ScrollView, so a layout with another root type
   * fails with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox cbClearAIP;

  @NonNull
  public final CheckBox cbClearCloudTiles;

  @NonNull
  public final CheckBox cbClearDataTiles;

  @NonNull
  public final CheckBox cbClearNight;

  @NonNull
  public final CheckBox cbClearTerrain;

  @NonNull
  public final TextView lblDialogTitle;

  @NonNull
  public final TextView txtMessage;

  /**
   * Only bind calls this, after each of the seven lookups has returned a view.
   */
  private DialogClearCacheBinding(@NonNull ScrollView rootView, @NonNull CheckBox cbClearAIP,
      @NonNull CheckBox cbClearCloudTiles, @NonNull CheckBox cbClearDataTiles,
      @NonNull CheckBox cbClearNight, @NonNull CheckBox cbClearTerrain,
      @NonNull TextView lblDialogTitle, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.cbClearAIP = cbClearAIP;
    this.cbClearCloudTiles = cbClearCloudTiles;
    this.cbClearDataTiles = cbClearDataTiles;
    this.cbClearNight = cbClearNight;
    this.cbClearTerrain = cbClearTerrain;
    this.lblDialogTitle = lblDialogTitle;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogClearCacheBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false, so the parent gives only layout params, then adds the
   * root itself if asked. parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static DialogClearCacheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_clear_cache, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the five checkboxes first, then the title and message. The earliest absent view is the
   * one the error names.
   */
  @NonNull
  public static DialogClearCacheBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    missingId: {
      id = R.id.cb_clearAIP;
      CheckBox cbClearAIP = ViewBindings.findChildViewById(rootView, id);
      if (cbClearAIP == null) {
        break missingId;
      }

      id = R.id.cb_clearCloudTiles;
      CheckBox cbClearCloudTiles = ViewBindings.findChildViewById(rootView, id);
      if (cbClearCloudTiles == null) {
        break missingId;
      }

      id = R.id.cb_clearDataTiles;
      CheckBox cbClearDataTiles = ViewBindings.findChildViewById(rootView, id);
      if (cbClearDataTiles == null) {
        break missingId;
      }

      id = R.id.cb_clearNight;
      CheckBox cbClearNight = ViewBindings.findChildViewById(rootView, id);
      if (cbClearNight == null) {
        break missingId;
      }

      id = R.id.cb_clearTerrain;
      CheckBox cbClearTerrain = ViewBindings.findChildViewById(rootView, id);
      if (cbClearTerrain == null) {
        break missingId;
      }

      id = R.id.lblDialogTitle;
      TextView lblDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblDialogTitle == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      // The cast to ScrollView comes after all lookups, so a missing child is reported before a
      // wrong root type.
      return new DialogClearCacheBinding((ScrollView) rootView, cbClearAIP, cbClearCloudTiles,
          cbClearDataTiles, cbClearNight, cbClearTerrain, lblDialogTitle, txtMessage);
    }
    // id still holds the failed lookup. For example, it is cb_clearNight when the first three
    // checkboxes were found, and getResourceName expands it to the full package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps callers from ever holding a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
