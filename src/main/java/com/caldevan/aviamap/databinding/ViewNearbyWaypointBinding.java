/*
 * Wraps the view_nearby_waypoint layout, a LinearLayout root with an icon image and an id text
 * view. Both inflate overloads build the tree and call bind. bind finds the icon and then the text
 * by id and returns a binding with both set, or throws naming the first absent view.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

/** A view binding that contains a method for inflating it, getting its root view, and for binding it to a view already in the view tree. */
public final class ViewNearbyWaypointBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView nearbyWaypointIcon;

  @NonNull
  public final TextView nearbyWaypointId;

  private ViewNearbyWaypointBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView nearbyWaypointIcon, @NonNull TextView nearbyWaypointId) {
    this.rootView = rootView;
    this.nearbyWaypointIcon = nearbyWaypointIcon;
    this.nearbyWaypointId = nearbyWaypointId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNearbyWaypointBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNearbyWaypointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. With attachToParent true and a null parent, addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.view_nearby_waypoint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNearbyWaypointBinding bind(@NonNull View rootView) {
    // On an early exit from the block, id holds the first view that could not be found.
    int id;
    // The icon is looked up first. If both views are absent, the exception names
    // nearby_waypoint_icon, because the block exits at the first null.
    missingId: {
      id = R.id.nearby_waypoint_icon;
      ImageView nearbyWaypointIcon = ViewBindings.findChildViewById(rootView, id);
      if (nearbyWaypointIcon == null) {
        break missingId;
      }

      id = R.id.nearby_waypoint_id;
      TextView nearbyWaypointId = ViewBindings.findChildViewById(rootView, id);
      if (nearbyWaypointId == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed. A root that is not a LinearLayout throws
      // a ClassCastException here.
      return new ViewNearbyWaypointBinding((LinearLayout) rootView, nearbyWaypointIcon,
          nearbyWaypointId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
