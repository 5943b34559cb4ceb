/*
 * Turns the runway detail layout into an object holding its five child views by type. Both inflate
 * methods load R.layout.view_waypoint_runway_detail and pass the root to bind, which looks up each
 * child by id and builds the binding only when all are present. Callers then use the public final
 * fields and getRoot instead of repeated findViewById calls.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewWaypointRunwayDetailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView RunwayDescription;

  @NonNull
  public final LinearLayout RunwayDirectionsList;

  @NonNull
  public final TextView RunwayHDG;

  @NonNull
  public final TextView RunwayIdent;

  @NonNull
  public final TextView RunwayOperations;

  /**
   * Private, so every instance comes from bind after each child has been found.
   */
  private ViewWaypointRunwayDetailBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView RunwayDescription, @NonNull LinearLayout RunwayDirectionsList,
      @NonNull TextView RunwayHDG, @NonNull TextView RunwayIdent,
      @NonNull TextView RunwayOperations) {
    this.rootView = rootView;
    this.RunwayDescription = RunwayDescription;
    this.RunwayDirectionsList = RunwayDirectionsList;
    this.RunwayHDG = RunwayHDG;
    this.RunwayIdent = RunwayIdent;
    this.RunwayOperations = RunwayOperations;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointRunwayDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflater cannot build layout params for the root, so its
    // layout_width and layout_height attributes are ignored until the view is added to some
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointRunwayDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because attaching there would make it return
    // parent instead of the layout root that bind needs. Attaching is done by hand instead, and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_waypoint_runway_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointRunwayDetailBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with id holding that view's id.
    int id;
    missingId: {
      id = R.id.Runway_Description;
      TextView RunwayDescription = ViewBindings.findChildViewById(rootView, id);
      if (RunwayDescription == null) {
        break missingId;
      }

      id = R.id.Runway_DirectionsList;
      LinearLayout RunwayDirectionsList = ViewBindings.findChildViewById(rootView, id);
      if (RunwayDirectionsList == null) {
        break missingId;
      }

      id = R.id.Runway_HDG;
      TextView RunwayHDG = ViewBindings.findChildViewById(rootView, id);
      if (RunwayHDG == null) {
        break missingId;
      }

      id = R.id.Runway_Ident;
      TextView RunwayIdent = ViewBindings.findChildViewById(rootView, id);
      if (RunwayIdent == null) {
        break missingId;
      }

      id = R.id.Runway_Operations;
      TextView RunwayOperations = ViewBindings.findChildViewById(rootView, id);
      if (RunwayOperations == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout, even with all five children
      // found.
      return new ViewWaypointRunwayDetailBinding((RelativeLayout) rootView, RunwayDescription,
          RunwayDirectionsList, RunwayHDG, RunwayIdent, RunwayOperations);
    }
    // getResourceName gives the full name in package:id/entry form, so the message says which
    // child is absent; with several absent, only the first checked is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
