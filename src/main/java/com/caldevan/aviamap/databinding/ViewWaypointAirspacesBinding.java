/*
 * Binds the airspace list section of a waypoint dialog: a header text and a custom AirspacesList
 * under a RelativeLayout root. inflate() builds R.layout.view_waypoint_airspaces and passes the
 * root to bind(). bind() checks both children by id in order and throws on the first one missing.
 * The root is stored twice, as rootView and as the container field.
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
import com.caldevan.aviamap.views.AirspacesList;

public final class ViewWaypointAirspacesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The root container
   */
  @NonNull
  public final RelativeLayout WaypointDialogAirspacesContainer;

  /**
   * Airspaces header
   */
  @NonNull
  public final TextView WaypointDialogAirspacesHead;

  @NonNull
  public final AirspacesList WaypointDialogAirspacesList;

  private ViewWaypointAirspacesBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout WaypointDialogAirspacesContainer,
      @NonNull TextView WaypointDialogAirspacesHead,
      @NonNull AirspacesList WaypointDialogAirspacesList) {
    this.rootView = rootView;
    this.WaypointDialogAirspacesContainer = WaypointDialogAirspacesContainer;
    this.WaypointDialogAirspacesHead = WaypointDialogAirspacesHead;
    this.WaypointDialogAirspacesList = WaypointDialogAirspacesList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointAirspacesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointAirspacesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation, so attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.view_waypoint_airspaces, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointAirspacesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The container is the root itself, so it comes first and needs no lookup. Each break below
      // follows an assignment to id, so the error path always has an id to report.
      RelativeLayout WaypointDialogAirspacesContainer = (RelativeLayout) rootView;

      // Airspaces header
      id = R.id.WaypointDialog_AirspacesHead;
      TextView WaypointDialogAirspacesHead = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogAirspacesHead == null) {
        break missingId;
      }

      id = R.id.WaypointDialog_AirspacesList;
      // AirspacesList is cast at this assignment, so a view of another class under this id throws
      // ClassCastException.
      AirspacesList WaypointDialogAirspacesList = ViewBindings.findChildViewById(rootView, id);
      if (WaypointDialogAirspacesList == null) {
        break missingId;
      }

      // The same cast object fills both the rootView and container fields.
      return new ViewWaypointAirspacesBinding((RelativeLayout) rootView,
          WaypointDialogAirspacesContainer, WaypointDialogAirspacesHead, WaypointDialogAirspacesList);
    }
    // Converts the failed id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
