/*
 * Binds the route-analysis panel layout to typed view fields. inflate builds the view tree from
 * the layout without attaching it, optionally adds it to the parent, then hands the root to bind.
 * bind looks up each child by id and stops at the first one that is absent; the root itself must
 * be a ConstraintLayout and also serves as ctRouteAnalysis.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.GeneralRouteInfoView;
import com.caldevan.aviamap.route.verify.VerifyRouteView;

public final class ViewPhdRouteAnalysisBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object that ctRouteAnalysis holds.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnShowAllOnMap;

  @NonNull
  public final ImageButton btnShowOnMap;

  @NonNull
  public final Button btnVerify;

  /**
   * Not a child view: bind fills this by casting the root, so it always equals getRoot().
   */
  @NonNull
  public final ConstraintLayout ctRouteAnalysis;

  @NonNull
  public final GeneralRouteInfoView generalInfo;

  @NonNull
  public final TextView txtInvalidRoute;

  @NonNull
  public final VerifyRouteView verifyRouteView;

  private ViewPhdRouteAnalysisBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnShowAllOnMap, @NonNull ImageButton btnShowOnMap,
      @NonNull Button btnVerify, @NonNull ConstraintLayout ctRouteAnalysis,
      @NonNull GeneralRouteInfoView generalInfo, @NonNull TextView txtInvalidRoute,
      @NonNull VerifyRouteView verifyRouteView) {
    this.rootView = rootView;
    this.btnShowAllOnMap = btnShowAllOnMap;
    this.btnShowOnMap = btnShowOnMap;
    this.btnVerify = btnVerify;
    this.ctRouteAnalysis = ctRouteAnalysis;
    this.generalInfo = generalInfo;
    this.txtInvalidRoute = txtInvalidRoute;
    this.verifyRouteView = verifyRouteView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPhdRouteAnalysisBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller must add getRoot() to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPhdRouteAnalysisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is asked for, so the parent only
    // supplies layout params. The explicit addView below does the attaching, and bind always
    // receives the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.view_phd_route_analysis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPhdRouteAnalysisBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after any break it names the first missing view in the
    // order checked. Every one of the six children is required.
    missingId: {
      id = R.id.btn_showAllOnMap;
      ImageButton btnShowAllOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnShowAllOnMap == null) {
        break missingId;
      }

      id = R.id.btn_showOnMap;
      ImageButton btnShowOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnShowOnMap == null) {
        break missingId;
      }

      id = R.id.btn_verify;
      Button btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a ConstraintLayout throws
      // ClassCastException here.
      ConstraintLayout ctRouteAnalysis = (ConstraintLayout) rootView;

      id = R.id.generalInfo;
      GeneralRouteInfoView generalInfo = ViewBindings.findChildViewById(rootView, id);
      if (generalInfo == null) {
        break missingId;
      }

      id = R.id.txt_invalidRoute;
      TextView txtInvalidRoute = ViewBindings.findChildViewById(rootView, id);
      if (txtInvalidRoute == null) {
        break missingId;
      }

      id = R.id.verifyRouteView;
      VerifyRouteView verifyRouteView = ViewBindings.findChildViewById(rootView, id);
      if (verifyRouteView == null) {
        break missingId;
      }

      return new ViewPhdRouteAnalysisBinding((ConstraintLayout) rootView, btnShowAllOnMap,
          btnShowOnMap, btnVerify, ctRouteAnalysis, generalInfo, txtInvalidRoute, verifyRouteView);
    }
    // Turns the numeric id into its resource name, in the form package:id/entry, so the exception
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
