/*
 * Binds the view_route_general_cardview layout, whose root is a MyCardView, to typed references
 * for an aircraft selector, a route config view, a route info view and a margin view. Callers get
 * an instance either from one of the two inflate methods, which both end in bind, or by passing an
 * existing root to bind. bind throws if any of the four looked-up children is absent, so every
 * field of a built instance refers to a view.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.MyCardView;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.ui.AircraftSelectorView;
import com.caldevan.aviamap.route.GeneralRouteConfigView;
import com.caldevan.aviamap.route.GeneralRouteInfoView;

public final class ViewRouteGeneralCardviewBinding implements ViewBinding {
  @NonNull
  private final MyCardView rootView;

  @NonNull
  public final AircraftSelectorView aircraftModelSelector;

  @NonNull
  public final MyCardView cvGeneral;

  @NonNull
  public final GeneralRouteConfigView generalConfig;

  @NonNull
  public final GeneralRouteInfoView generalInfo;

  @NonNull
  public final View vAircraftMarginView;

  private ViewRouteGeneralCardviewBinding(@NonNull MyCardView rootView,
      @NonNull AircraftSelectorView aircraftModelSelector, @NonNull MyCardView cvGeneral,
      @NonNull GeneralRouteConfigView generalConfig, @NonNull GeneralRouteInfoView generalInfo,
      @NonNull View vAircraftMarginView) {
    this.rootView = rootView;
    this.aircraftModelSelector = aircraftModelSelector;
    this.cvGeneral = cvGeneral;
    this.generalConfig = generalConfig;
    this.generalInfo = generalInfo;
    this.vAircraftMarginView = vAircraftMarginView;
  }

  @Override
  @NonNull
  public MyCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is left
   * unattached.
   */
  @NonNull
  public static ViewRouteGeneralCardviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRouteGeneralCardviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always called with attachToRoot false, so parent only supplies layout
    // parameters and the addView below does the attaching; parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_route_general_cardview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRouteGeneralCardviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.aircraftModelSelector;
      AircraftSelectorView aircraftModelSelector = ViewBindings.findChildViewById(rootView, id);
      if (aircraftModelSelector == null) {
        break missingId;
      }

      // The card is the root itself, and findChildViewById searches only below the root, so the
      // card is obtained by casting; a root of another type throws ClassCastException here, but
      // only after the selector lookup has succeeded.
      MyCardView cvGeneral = (MyCardView) rootView;

      id = R.id.generalConfig;
      GeneralRouteConfigView generalConfig = ViewBindings.findChildViewById(rootView, id);
      if (generalConfig == null) {
        break missingId;
      }

      id = R.id.generalInfo;
      GeneralRouteInfoView generalInfo = ViewBindings.findChildViewById(rootView, id);
      if (generalInfo == null) {
        break missingId;
      }

      id = R.id.vAircraftMarginView;
      View vAircraftMarginView = ViewBindings.findChildViewById(rootView, id);
      if (vAircraftMarginView == null) {
        break missingId;
      }

      // rootView and cvGeneral end up as the same MyCardView object.
      return new ViewRouteGeneralCardviewBinding((MyCardView) rootView, aircraftModelSelector,
          cvGeneral, generalConfig, generalInfo, vAircraftMarginView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
