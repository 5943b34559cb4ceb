/*
 * Binds the dialog_maps_confirm layout. inflate builds the view tree and passes it to bind, which
 * looks up a TextView and a CheckBox by id and stores them, along with the LinearLayout root, in
 * final fields. If either view is missing, bind throws a NullPointerException naming that id, so
 * any binding that is returned has both views set.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class DialogMapsConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView downloadConfirmMsg;

  @NonNull
  public final CheckBox downloadConfirmWifi;

  private DialogMapsConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull TextView downloadConfirmMsg, @NonNull CheckBox downloadConfirmWifi) {
    this.rootView = rootView;
    this.downloadConfirmMsg = downloadConfirmMsg;
    this.downloadConfirmWifi = downloadConfirmWifi;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMapsConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left detached and gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMapsConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated root as the return value; the attach happens below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_maps_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMapsConfirmBinding bind(@NonNull View rootView) {
    int id;
    // The first failed lookup breaks out with id still holding that view's id, e.g.
    // download_confirm_msg if the TextView is absent.
    missingId: {
      id = R.id.download_confirm_msg;
      TextView downloadConfirmMsg = ViewBindings.findChildViewById(rootView, id);
      if (downloadConfirmMsg == null) {
        break missingId;
      }

      id = R.id.download_confirm_wifi;
      CheckBox downloadConfirmWifi = ViewBindings.findChildViewById(rootView, id);
      if (downloadConfirmWifi == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new DialogMapsConfirmBinding((LinearLayout) rootView, downloadConfirmMsg,
          downloadConfirmWifi);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
