/*
 * Wraps the route-info drawer section: a ConstraintLayout root holding a MyCardView, a
 * GeneralRouteInfoView and two buttons. bind resolves cardGeneralInfo, generalInfo,
 * waypointDrawer_advanced and waypointDrawer_verify in that order. It builds the binding only when
 * all four exist, and otherwise throws with the name of the first missing id.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.MyCardView;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.GeneralRouteInfoView;

public final class ViewDrawerRouteInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MyCardView cardGeneralInfo;

  /**
   * Typed as GeneralRouteInfoView, so the view under generalInfo must be that class or a subclass,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final GeneralRouteInfoView generalInfo;

  @NonNull
  public final Button waypointDrawerAdvanced;

  @NonNull
  public final Button waypointDrawerVerify;

  private ViewDrawerRouteInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MyCardView cardGeneralInfo, @NonNull GeneralRouteInfoView generalInfo,
      @NonNull Button waypointDrawerAdvanced, @NonNull Button waypointDrawerVerify) {
    this.rootView = rootView;
    this.cardGeneralInfo = cardGeneralInfo;
    this.generalInfo = generalInfo;
    this.waypointDrawerAdvanced = waypointDrawerAdvanced;
    this.waypointDrawerVerify = waypointDrawerVerify;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDrawerRouteInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDrawerRouteInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the ConstraintLayout root itself. The parent only
    // provides layout params, and addView attaches the root when asked.
    View root = inflater.inflate(R.layout.view_drawer_route_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDrawerRouteInfoBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id that was not found.
    int id;
    // Lookup order decides which id is reported. With both buttons absent, the message names
    // waypointDrawer_advanced, because it is checked first.
    missingId: {
      id = R.id.cardGeneralInfo;
      MyCardView cardGeneralInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardGeneralInfo == null) {
        break missingId;
      }

      id = R.id.generalInfo;
      GeneralRouteInfoView generalInfo = ViewBindings.findChildViewById(rootView, id);
      if (generalInfo == null) {
        break missingId;
      }

      id = R.id.waypointDrawer_advanced;
      Button waypointDrawerAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (waypointDrawerAdvanced == null) {
        break missingId;
      }

      id = R.id.waypointDrawer_verify;
      Button waypointDrawerVerify = ViewBindings.findChildViewById(rootView, id);
      if (waypointDrawerVerify == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a ConstraintLayout.
      return new ViewDrawerRouteInfoBinding((ConstraintLayout) rootView, cardGeneralInfo,
          generalInfo, waypointDrawerAdvanced, waypointDrawerVerify);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
