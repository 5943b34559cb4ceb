/*
 * Binds a layout whose children are themselves bound by other binding classes: an optional leg
 * item and up to three waypoint items. bind finds each child, passes it to that class's own bind,
 * and stores the resulting nested bindings, so one call prepares the whole subtree. If a required
 * waypoint child is missing, or if the leg item's own bind fails, the call ends with an exception.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewRouteRouteBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Null when the tree has no view with id include. Otherwise it is a complete leg-item binding
   * whose own checks have all passed.
   */
  @Nullable
  public final ViewRouteLegitemBinding include;

  @NonNull
  public final ViewRouteWaypointItemBinding routePlanningWaypointDummy1;

  @NonNull
  public final ViewRouteWaypointItemBinding routePlanningWaypointDummy2;

  /**
   * Optional like include, so users must null-check it before use. The first two waypoint bindings
   * are never null.
   */
  @Nullable
  public final ViewRouteWaypointItemBinding routePlanningWaypointDummy3;

  private ViewRouteRouteBinding(@NonNull View rootView, @Nullable ViewRouteLegitemBinding include,
      @NonNull ViewRouteWaypointItemBinding routePlanningWaypointDummy1,
      @NonNull ViewRouteWaypointItemBinding routePlanningWaypointDummy2,
      @Nullable ViewRouteWaypointItemBinding routePlanningWaypointDummy3) {
    this.rootView = rootView;
    this.include = include;
    this.routePlanningWaypointDummy1 = routePlanningWaypointDummy1;
    this.routePlanningWaypointDummy2 = routePlanningWaypointDummy2;
    this.routePlanningWaypointDummy3 = routePlanningWaypointDummy3;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRouteRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRouteRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Follows the same inflate-then-attach order as the other bindings here, and attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_route_route, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRouteRouteBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The optional children are looked up without setting id. They never lead to the break, so
      // they never need to be named in the error.
      ViewRouteLegitemBinding include = null;
      View includeView = ViewBindings.findChildViewById(rootView, R.id.include);
      if (includeView != null) {
        // This nested bind throws its own NullPointerException if the included view lacks any of
        // its 29 required views. An incomplete include is therefore not silently treated as
        // absent.
        include = ViewRouteLegitemBinding.bind(includeView);
      }

      id = R.id.routePlanning_WaypointDummy1;
      View routePlanningWaypointDummy1 = ViewBindings.findChildViewById(rootView, id);
      if (routePlanningWaypointDummy1 == null) {
        break missingId;
      }
      // Each required waypoint is bound as soon as it is found. A later missing sibling still
      // aborts the whole call, and the nested binding already built is discarded.
      ViewRouteWaypointItemBinding routePlanningWaypointDummy1Binding = ViewRouteWaypointItemBinding.bind(routePlanningWaypointDummy1);

      id = R.id.routePlanning_WaypointDummy2;
      View routePlanningWaypointDummy2 = ViewBindings.findChildViewById(rootView, id);
      if (routePlanningWaypointDummy2 == null) {
        break missingId;
      }
      ViewRouteWaypointItemBinding routePlanningWaypointDummy2Binding = ViewRouteWaypointItemBinding.bind(routePlanningWaypointDummy2);

      View routePlanningWaypointDummy3 = ViewBindings.findChildViewById(rootView, R.id.routePlanning_WaypointDummy3);
      ViewRouteWaypointItemBinding routePlanningWaypointDummy3Binding = null;
      if (routePlanningWaypointDummy3 != null) {
        routePlanningWaypointDummy3Binding = ViewRouteWaypointItemBinding.bind(routePlanningWaypointDummy3);
      }

      // rootView is passed here without a cast, because this binding declares its root as a plain
      // View.
      return new ViewRouteRouteBinding(rootView, include, routePlanningWaypointDummy1Binding,
          routePlanningWaypointDummy2Binding, routePlanningWaypointDummy3Binding);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
