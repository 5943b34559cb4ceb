/*
 * Binds the activity_route_planning layout, keeping two included sections as nested bindings and
 * two views as they are. bind looks up four children in order, wrapping the general card and the
 * route section with their own binding classes. It throws on the first id it cannot find. The
 * separator is held as a plain View because only its presence is checked, not its type.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ActivityRoutePlanningBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the binding built from the cv_general view, not the view itself.
   */
  @NonNull
  public final ViewRouteGeneralCardviewBinding cvGeneral;

  @NonNull
  public final Space insetBottom;

  @NonNull
  public final View routePlanningGeneralRouteSeperator;

  @NonNull
  public final ViewRouteRouteBinding routePlanningRoute;

  /**
   * Called only by bind once all four lookups and both nested binds have succeeded.
   */
  private ActivityRoutePlanningBinding(@NonNull LinearLayout rootView,
      @NonNull ViewRouteGeneralCardviewBinding cvGeneral, @NonNull Space insetBottom,
      @NonNull View routePlanningGeneralRouteSeperator,
      @NonNull ViewRouteRouteBinding routePlanningRoute) {
    this.rootView = rootView;
    this.cvGeneral = cvGeneral;
    this.insetBottom = insetBottom;
    this.routePlanningGeneralRouteSeperator = routePlanningGeneralRouteSeperator;
    this.routePlanningRoute = routePlanningRoute;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRoutePlanningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRoutePlanningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root that bind expects; a requested
    // attachment is done by the addView below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_route_planning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRoutePlanningBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // No field here is the root itself, so id is set before the very first lookup and the root
      // is cast only when the instance is built.
      id = R.id.cv_general;
      View cvGeneral = ViewBindings.findChildViewById(rootView, id);
      if (cvGeneral == null) {
        break missingId;
      }
      // The card is wrapped right after its null check; if that wrapping throws, the inset,
      // separator and route are never looked up.
      ViewRouteGeneralCardviewBinding binding_cvGeneral = ViewRouteGeneralCardviewBinding.bind(cvGeneral);

      id = R.id.insetBottom;
      Space insetBottom = ViewBindings.findChildViewById(rootView, id);
      if (insetBottom == null) {
        break missingId;
      }

      id = R.id.routePlanning_GeneralRouteSeperator;
      View routePlanningGeneralRouteSeperator = ViewBindings.findChildViewById(rootView, id);
      if (routePlanningGeneralRouteSeperator == null) {
        break missingId;
      }

      id = R.id.routePlanning_Route;
      // Found as a plain View because only a non-null result matters here; typed access comes from
      // ViewRouteRouteBinding.bind next.
      View routePlanningRoute = ViewBindings.findChildViewById(rootView, id);
      if (routePlanningRoute == null) {
        break missingId;
      }
      ViewRouteRouteBinding binding_routePlanningRoute = ViewRouteRouteBinding.bind(routePlanningRoute);

      // The LinearLayout cast runs only after every lookup succeeds, so a root of another type
      // surfaces as ClassCastException after the missing-view checks.
      return new ActivityRoutePlanningBinding((LinearLayout) rootView, binding_cvGeneral,
          insetBottom, routePlanningGeneralRouteSeperator, binding_routePlanningRoute);
    }
    // Example: with the card, inset and separator present but routePlanning_Route absent, id
    // equals R.id.routePlanning_Route and its resource name completes the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
