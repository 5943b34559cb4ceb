/*
 * Wraps one runway direction row, a LinearLayout with two TextViews. inflate loads
 * R.layout.view_waypoint_runway_detail_direction and calls bind, which resolves
 * Runway_Direction_Ident and then Runway_Direction_LandingAids and fails on the first one absent.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewWaypointRunwayDetailDirectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView RunwayDirectionIdent;

  @NonNull
  public final TextView RunwayDirectionLandingAids;

  private ViewWaypointRunwayDetailDirectionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView RunwayDirectionIdent, @NonNull TextView RunwayDirectionLandingAids) {
    this.rootView = rootView;
    this.RunwayDirectionIdent = RunwayDirectionIdent;
    this.RunwayDirectionLandingAids = RunwayDirectionLandingAids;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointRunwayDetailDirectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the row has no layout params until a caller adds it to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointRunwayDetailDirectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false in the inflater call so that it returns the row itself; with
    // attachToParent true the row is then added to parent, which must not be null.
    View root = inflater.inflate(R.layout.view_waypoint_runway_detail_direction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointRunwayDetailDirectionBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with id holding that view's id.
    int id;
    missingId: {
      id = R.id.Runway_Direction_Ident;
      TextView RunwayDirectionIdent = ViewBindings.findChildViewById(rootView, id);
      if (RunwayDirectionIdent == null) {
        break missingId;
      }

      id = R.id.Runway_Direction_LandingAids;
      TextView RunwayDirectionLandingAids = ViewBindings.findChildViewById(rootView, id);
      if (RunwayDirectionLandingAids == null) {
        break missingId;
      }

      return new ViewWaypointRunwayDetailDirectionBinding((LinearLayout) rootView,
          RunwayDirectionIdent, RunwayDirectionLandingAids);
    }
    // Resolves the numeric id to its full resource name, so the NullPointerException message says
    // which child the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
