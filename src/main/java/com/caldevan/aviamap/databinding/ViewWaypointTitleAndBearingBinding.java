/*
 * Exposes the waypoint title and bearing header, a ConstraintLayout with an ImageView, two
 * TextViews and an ImageButton, through typed fields. inflate loads
 * R.layout.view_waypoint_title_and_bearing and passes its root to bind, which checks the four ids
 * in a fixed order and constructs the binding only when each child is found. The fields are set
 * once in the private constructor and never reassigned.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewWaypointTitleAndBearingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView WaypointDialogBearingIndicator;

  @NonNull
  public final TextView WaypointDialogBearingTxt;

  @NonNull
  public final TextView WaypointDialogName;

  @NonNull
  public final ImageButton btnEditWaypoint;

  /**
   * Arguments arrive already non-null, since bind returns before this call on any missing child.
   */
  private ViewWaypointTitleAndBearingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView WaypointDialogBearingIndicator,
      @NonNull TextView WaypointDialogBearingTxt, @NonNull TextView WaypointDialogName,
      @NonNull ImageButton btnEditWaypoint) {
    this.rootView = rootView;
    this.WaypointDialogBearingIndicator = WaypointDialogBearingIndicator;
    this.WaypointDialogBearingTxt = WaypointDialogBearingTxt;
    this.WaypointDialogName = WaypointDialogName;
    this.btnEditWaypoint = btnEditWaypoint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointTitleAndBearingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching; the caller must add getRoot to a
    // view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointTitleAndBearingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only to size the root's layout params. The inflater must not attach, or it
    // would return parent and bind would search the wrong view.
    View root = inflater.inflate(R.layout.view_waypoint_title_and_bearing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointTitleAndBearingBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with id holding that view's id.
    int id;
    missingId: {
      id = R.id.WaypointDialog_Bearing_Indicator;
      // findChildViewById searches the views below rootView rather than rootView itself, so a root
      // that happened to carry this id would not satisfy the check.
      ImageView WaypointDialogBearingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogBearingIndicator == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_Bearing_Txt;
      TextView WaypointDialogBearingTxt = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogBearingTxt == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_Name;
      TextView WaypointDialogName = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogName == null) {
        break missingId;
      }

      id = R.id.btn_editWaypoint;
      ImageButton btnEditWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (btnEditWaypoint == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout ends in ClassCastException here rather than the
      // missing-view message.
      return new ViewWaypointTitleAndBearingBinding((ConstraintLayout) rootView,
          WaypointDialogBearingIndicator, WaypointDialogBearingTxt, WaypointDialogName,
          btnEditWaypoint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
