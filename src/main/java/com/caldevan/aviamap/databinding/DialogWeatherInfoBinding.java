/*
 * Gives typed access to the views of the dialog_weather_info layout, whose root must be a
 * ScrollView. Callers either inflate the layout through one of the two inflate methods or pass an
 * already inflated view to bind. Both paths end in bind, which finds each child by id and passes
 * them all to the private constructor. Every view is required, so any lookup that returns null
 * makes bind throw a NullPointerException naming that id, rather than return a partial binding.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

/**
 * Each field is final and is set once, by the constructor that bind calls, so a binding object
 * belongs to exactly one inflated view tree.
 */
public final class DialogWeatherInfoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * A constraint layout helper with no text, held here alongside the labels.
   */
  @NonNull
  public final Barrier barrierTitles;

  @NonNull
  public final TextView lblCycle;

  @NonNull
  public final TextView lblCycleTitle;

  @NonNull
  public final TextView lblDialogTitle;

  @NonNull
  public final TextView lblModel;

  @NonNull
  public final TextView lblModelTitle;

  @NonNull
  public final TextView lblProvider;

  @NonNull
  public final TextView lblProviderTitle;

  @NonNull
  public final TextView lblRemark;

  @NonNull
  public final TextView lblResolution;

  @NonNull
  public final TextView lblResolutionTitle;

  @NonNull
  public final TextView lblServiceArea;

  @NonNull
  public final TextView lblServiceAreaTitle;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no argument is null here.
   */
  private DialogWeatherInfoBinding(@NonNull ScrollView rootView,
      @NonNull Barrier barrierTitles, @NonNull TextView lblCycle, @NonNull TextView lblCycleTitle,
      @NonNull TextView lblDialogTitle, @NonNull TextView lblModel, @NonNull TextView lblModelTitle,
      @NonNull TextView lblProvider, @NonNull TextView lblProviderTitle,
      @NonNull TextView lblRemark, @NonNull TextView lblResolution,
      @NonNull TextView lblResolutionTitle, @NonNull TextView lblServiceArea,
      @NonNull TextView lblServiceAreaTitle) {
    this.rootView = rootView;
    this.barrierTitles = barrierTitles;
    this.lblCycle = lblCycle;
    this.lblCycleTitle = lblCycleTitle;
    this.lblDialogTitle = lblDialogTitle;
    this.lblModel = lblModel;
    this.lblModelTitle = lblModelTitle;
    this.lblProvider = lblProvider;
    this.lblProviderTitle = lblProviderTitle;
    this.lblRemark = lblRemark;
    this.lblResolution = lblResolution;
    this.lblResolutionTitle = lblResolutionTitle;
    this.lblServiceArea = lblServiceArea;
    this.lblServiceAreaTitle = lblServiceAreaTitle;
  }

  /**
   * Returns the same ScrollView that bind cast and stored, so lookups made from it reach the same
   * children that the fields hold.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWeatherInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout attributes are not turned into LayoutParams until some
    // container adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWeatherInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and then attaches by hand; a parent, when given, still supplies
    // LayoutParams for the root. If attachToParent is true and parent is null, addView throws.
    View root = inflater.inflate(R.layout.dialog_weather_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWeatherInfoBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the error below, with its id.
    int id;
    // Labeled block: a failed lookup breaks out here while id still holds the id just tried, so
    // the first missing view in lookup order is the one reported.
    missingId: {
      // id is assigned before each lookup because it must name the failed view when control leaves
      // the block.
      id = R.id.barrierTitles;
      Barrier barrierTitles = ViewBindings.findChildViewById(rootView, id);
      if (barrierTitles == null) {
        break missingId;
      }

      id = R.id.lblCycle;
      TextView lblCycle = ViewBindings.findChildViewById(rootView, id);
      if (lblCycle == null) {
        break missingId;
      }

      id = R.id.lblCycleTitle;
      TextView lblCycleTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblCycleTitle == null) {
        break missingId;
      }

      id = R.id.lblDialogTitle;
      TextView lblDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblDialogTitle == null) {
        break missingId;
      }

      id = R.id.lblModel;
      TextView lblModel = ViewBindings.findChildViewById(rootView, id);
      if (lblModel == null) {
        break missingId;
      }

      id = R.id.lblModelTitle;
      TextView lblModelTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblModelTitle == null) {
        break missingId;
      }

      id = R.id.lblProvider;
      TextView lblProvider = ViewBindings.findChildViewById(rootView, id);
      if (lblProvider == null) {
        break missingId;
      }

      id = R.id.lblProviderTitle;
      TextView lblProviderTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblProviderTitle == null) {
        break missingId;
      }

      id = R.id.lblRemark;
      TextView lblRemark = ViewBindings.findChildViewById(rootView, id);
      if (lblRemark == null) {
        break missingId;
      }

      id = R.id.lblResolution;
      TextView lblResolution = ViewBindings.findChildViewById(rootView, id);
      if (lblResolution == null) {
        break missingId;
      }

      id = R.id.lblResolutionTitle;
      TextView lblResolutionTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblResolutionTitle == null) {
        break missingId;
      }

      id = R.id.lblServiceArea;
      TextView lblServiceArea = ViewBindings.findChildViewById(rootView, id);
      if (lblServiceArea == null) {
        break missingId;
      }

      id = R.id.lblServiceAreaTitle;
      TextView lblServiceAreaTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblServiceAreaTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root type fails here with
      // ClassCastException.
      return new DialogWeatherInfoBinding((ScrollView) rootView, barrierTitles, lblCycle,
          lblCycleTitle, lblDialogTitle, lblModel, lblModelTitle, lblProvider, lblProviderTitle,
          lblRemark, lblResolution, lblResolutionTitle, lblServiceArea, lblServiceAreaTitle);
    }
    // Reached only through a break. getResourceName turns the int into a package:id/name string,
    // for example ending in id/lblModel when that view is absent, and throws
    // Resources.NotFoundException for an unknown id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
