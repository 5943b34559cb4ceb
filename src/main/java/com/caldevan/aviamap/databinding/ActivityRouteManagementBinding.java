/*
 * Binds the activity_route_management layout, whose root RelativeLayout is exposed both as
 * rootView and as routeManagerMainViewGroup. bind checks four required children in order and
 * throws on the first absent one, naming its id. The no-routes hint is found as a plain view and
 * then handed to ViewInfoItemWithImageBinding.bind, so callers get that nested binding rather than
 * the raw view.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caldevan.aviamap.R;

public final class ActivityRouteManagementBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout routeManagerMainViewGroup;

  /**
   * Stores the result of ViewInfoItemWithImageBinding.bind on the hint view, not the view itself.
   */
  @NonNull
  public final ViewInfoItemWithImageBinding routeManagerNoRoutesHint;

  @NonNull
  public final LinearLayout routeManagerRoutesList;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final Toolbar toolbar;

  private ActivityRouteManagementBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout routeManagerMainViewGroup,
      @NonNull ViewInfoItemWithImageBinding routeManagerNoRoutesHint,
      @NonNull LinearLayout routeManagerRoutesList, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.routeManagerMainViewGroup = routeManagerMainViewGroup;
    this.routeManagerNoRoutesHint = routeManagerNoRoutesHint;
    this.routeManagerRoutesList = routeManagerRoutesList;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRouteManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no parent-derived layout params and no attachment; the caller adds getRoot()
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRouteManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout's own root, which bind casts to
    // RelativeLayout; any attaching is done by the addView below, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_route_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRouteManagementBinding bind(@NonNull View rootView) {
    // Tracks the id currently being looked up, so the throw can name the view that failed.
    int id;
    missingId: {
      // The main view group is the root itself, so this cast runs before any id is set; a root of
      // another type throws ClassCastException instead of the missing-view error.
      RelativeLayout routeManagerMainViewGroup = (RelativeLayout) rootView;
      id = R.id.routeManager_noRoutesHint;
      View routeManagerNoRoutesHint = ViewBindings.findChildViewById(rootView, id);
      if (routeManagerNoRoutesHint == null) {
        break missingId;
      }
      // Runs only after the null check, so the nested bind always gets a real view; anything it
      // throws leaves this method unchanged and stops the later lookups.
      ViewInfoItemWithImageBinding binding_routeManagerNoRoutesHint = ViewInfoItemWithImageBinding.bind(routeManagerNoRoutesHint);

      id = R.id.routeManager_RoutesList;
      LinearLayout routeManagerRoutesList = ViewBindings.findChildViewById(rootView, id);
      if (routeManagerRoutesList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityRouteManagementBinding((RelativeLayout) rootView, routeManagerMainViewGroup,
          binding_routeManagerNoRoutesHint, routeManagerRoutesList, swipeRefresh, toolbar);
    }
    // Reached only through a break. Example: with the hint and the routes list present but
    // swipe_refresh absent, id still equals R.id.swipe_refresh and its resource name completes the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
