/*
 * Gives typed access to the 13 child views of the route verification layout, including two
 * AirspacesList views, a progress bar with its text, and ConstraintLayout helpers. inflate builds
 * R.layout.view_route_verify and passes its root to bind. bind looks up each id in turn and
 * constructs the object only once all 13 are found; otherwise it throws, naming the first missing
 * id. The binding holds references only, so updating progress text or list contents is left to its
 * callers.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.views.AirspacesList;

public final class ViewRouteVerifyBinding implements ViewBinding {
  /**
   * bind casts the bound view to ConstraintLayout, so the layout's top element has to be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barrier and Guideline are ConstraintLayout helper views. They draw nothing but still carry ids
   * in the tree, so bind finds and checks them like ordinary children.
   */
  @NonNull
  public final Barrier barrier;

  /**
   * AirspacesList is an app view type. findChildViewById's generic result is assigned to it, so a
   * view with this id but of another class fails with ClassCastException at that assignment in
   * bind.
   */
  @NonNull
  public final AirspacesList ctAirspaceClearances;

  @NonNull
  public final AirspacesList ctCrossedAirspaces;

  @NonNull
  public final LinearLayout ctTerrainEncounters;

  @NonNull
  public final Flow flowCrossedAirspaces;

  @NonNull
  public final Flow flowTerrainClearance;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ProgressBar progressBarVerifyRoute;

  @NonNull
  public final TextView txtAirspaceClearancesTitle;

  @NonNull
  public final TextView txtCrossedAirspaces;

  @NonNull
  public final TextView txtCrossedAirspacesTitle;

  @NonNull
  public final TextView txtProgress;

  @NonNull
  public final TextView txtTerrainClearanceTitle;

  /**
   * Assignment only; every argument has already passed the null checks in bind.
   */
  private ViewRouteVerifyBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
      @NonNull AirspacesList ctAirspaceClearances, @NonNull AirspacesList ctCrossedAirspaces,
      @NonNull LinearLayout ctTerrainEncounters, @NonNull Flow flowCrossedAirspaces,
      @NonNull Flow flowTerrainClearance, @NonNull Guideline guideline,
      @NonNull ProgressBar progressBarVerifyRoute, @NonNull TextView txtAirspaceClearancesTitle,
      @NonNull TextView txtCrossedAirspaces, @NonNull TextView txtCrossedAirspacesTitle,
      @NonNull TextView txtProgress, @NonNull TextView txtTerrainClearanceTitle) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.ctAirspaceClearances = ctAirspaceClearances;
    this.ctCrossedAirspaces = ctCrossedAirspaces;
    this.ctTerrainEncounters = ctTerrainEncounters;
    this.flowCrossedAirspaces = flowCrossedAirspaces;
    this.flowTerrainClearance = flowTerrainClearance;
    this.guideline = guideline;
    this.progressBarVerifyRoute = progressBarVerifyRoute;
    this.txtAirspaceClearancesTitle = txtAirspaceClearancesTitle;
    this.txtCrossedAirspaces = txtCrossedAirspaces;
    this.txtCrossedAirspacesTitle = txtCrossedAirspacesTitle;
    this.txtProgress = txtProgress;
    this.txtTerrainClearanceTitle = txtTerrainClearanceTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRouteVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRouteVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given, so the returned root is always the
    // inflated layout rather than the parent. Attaching happens just below.
    View root = inflater.inflate(R.layout.view_route_verify, parent, false);
    // A true flag with a null parent fails at addView, so the two arguments must agree.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRouteVerifyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Before each lookup, id is set to the view being searched for. A break therefore leaves it
    // naming exactly the child that was missing.
    missingId: {
      id = R.id.barrier;
      // Lookups run in field order. If both barrier and guideline were absent, only barrier would
      // appear in the error, because the first failure stops the search.
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.ctAirspaceClearances;
      AirspacesList ctAirspaceClearances = ViewBindings.findChildViewById(rootView, id);
      if (ctAirspaceClearances == null) {
        break missingId;
      }

      id = R.id.ctCrossedAirspaces;
      AirspacesList ctCrossedAirspaces = ViewBindings.findChildViewById(rootView, id);
      if (ctCrossedAirspaces == null) {
        break missingId;
      }

      id = R.id.ctTerrainEncounters;
      LinearLayout ctTerrainEncounters = ViewBindings.findChildViewById(rootView, id);
      if (ctTerrainEncounters == null) {
        break missingId;
      }

      id = R.id.flowCrossedAirspaces;
      Flow flowCrossedAirspaces = ViewBindings.findChildViewById(rootView, id);
      if (flowCrossedAirspaces == null) {
        break missingId;
      }

      id = R.id.flowTerrainClearance;
      Flow flowTerrainClearance = ViewBindings.findChildViewById(rootView, id);
      if (flowTerrainClearance == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.progressBar_verifyRoute;
      ProgressBar progressBarVerifyRoute = ViewBindings.findChildViewById(rootView, id);
      if (progressBarVerifyRoute == null) {
        break missingId;
      }

      id = R.id.txtAirspaceClearancesTitle;
      TextView txtAirspaceClearancesTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtAirspaceClearancesTitle == null) {
        break missingId;
      }

      id = R.id.txtCrossedAirspaces;
      TextView txtCrossedAirspaces = ViewBindings.findChildViewById(rootView, id);
      if (txtCrossedAirspaces == null) {
        break missingId;
      }

      id = R.id.txtCrossedAirspacesTitle;
      TextView txtCrossedAirspacesTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtCrossedAirspacesTitle == null) {
        break missingId;
      }

      id = R.id.txtProgress;
      TextView txtProgress = ViewBindings.findChildViewById(rootView, id);
      if (txtProgress == null) {
        break missingId;
      }

      id = R.id.txtTerrainClearanceTitle;
      TextView txtTerrainClearanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTerrainClearanceTitle == null) {
        break missingId;
      }

      // Reached only when all 13 lookups returned non-null views.
      return new ViewRouteVerifyBinding((ConstraintLayout) rootView, barrier,
          ctAirspaceClearances, ctCrossedAirspaces, ctTerrainEncounters, flowCrossedAirspaces,
          flowTerrainClearance, guideline, progressBarVerifyRoute, txtAirspaceClearancesTitle,
          txtCrossedAirspaces, txtCrossedAirspacesTitle, txtProgress, txtTerrainClearanceTitle);
    }
    // The numeric id is turned back into its resource name so the message identifies the view, for
    // example one ending in id/txtProgress.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partly bound object, so callers can rely on every field being
    // non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
