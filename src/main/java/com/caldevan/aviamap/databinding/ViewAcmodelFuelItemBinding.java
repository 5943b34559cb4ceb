/*
 * Binds one fuel consumption row: a RelativeLayout root holding a segment text, a consumption
 * text, an inner RelativeLayout container, an edit button and a separator. inflate builds the row,
 * optionally adds it to a parent, and passes the root to bind, which resolves the children by id
 * and keeps them in final fields.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewAcmodelFuelItemBinding implements ViewBinding {
  /**
   * bind casts the passed view to RelativeLayout, so the row's top element must be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView aircraftFuelConsumptionConsumption;

  @NonNull
  public final TextView aircraftFuelConsumptionSegment;

  /**
   * Uses the container, edit and separator ids of the climb-fulcrum row, but here the container is
   * a RelativeLayout; each binding searches only under its own root, so both row kinds can be
   * bound in the same screen.
   */
  @NonNull
  public final RelativeLayout aircraftFulcrumContainer;

  @NonNull
  public final ImageButton aircraftFulcrumEdit;

  /**
   * Plain View, so whatever view class the XML uses needs no cast.
   */
  @NonNull
  public final View aircraftFulcrumSeparator;

  private ViewAcmodelFuelItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView aircraftFuelConsumptionConsumption,
      @NonNull TextView aircraftFuelConsumptionSegment,
      @NonNull RelativeLayout aircraftFulcrumContainer, @NonNull ImageButton aircraftFulcrumEdit,
      @NonNull View aircraftFulcrumSeparator) {
    this.rootView = rootView;
    this.aircraftFuelConsumptionConsumption = aircraftFuelConsumptionConsumption;
    this.aircraftFuelConsumptionSegment = aircraftFuelConsumptionSegment;
    this.aircraftFulcrumContainer = aircraftFulcrumContainer;
    this.aircraftFulcrumEdit = aircraftFulcrumEdit;
    this.aircraftFulcrumSeparator = aircraftFulcrumSeparator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAcmodelFuelItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout_ attributes from the XML are not applied, as the inflater
    // has nothing to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAcmodelFuelItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the row root that bind needs, even when
    // attaching.
    View root = inflater.inflate(R.layout.view_acmodel_fuel_item, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAcmodelFuelItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Checks run as consumption text, segment text, container, edit button, separator; the first
    // absent one in that order is the one reported.
    missingId: {
      id = R.id.aircraft_fuelConsumption_consumption;
      TextView aircraftFuelConsumptionConsumption = ViewBindings.findChildViewById(rootView, id);
      if (aircraftFuelConsumptionConsumption == null) {
        break missingId;
      }

      id = R.id.aircraft_fuelConsumption_segment;
      TextView aircraftFuelConsumptionSegment = ViewBindings.findChildViewById(rootView, id);
      if (aircraftFuelConsumptionSegment == null) {
        break missingId;
      }

      id = R.id.aircraft_fulcrum_container;
      RelativeLayout aircraftFulcrumContainer = ViewBindings.findChildViewById(rootView, id);
      if (aircraftFulcrumContainer == null) {
        break missingId;
      }

      id = R.id.aircraft_fulcrum_edit;
      ImageButton aircraftFulcrumEdit = ViewBindings.findChildViewById(rootView, id);
      if (aircraftFulcrumEdit == null) {
        break missingId;
      }

      id = R.id.aircraft_fulcrum_separator;
      View aircraftFulcrumSeparator = ViewBindings.findChildViewById(rootView, id);
      if (aircraftFulcrumSeparator == null) {
        break missingId;
      }

      return new ViewAcmodelFuelItemBinding((RelativeLayout) rootView,
          aircraftFuelConsumptionConsumption, aircraftFuelConsumptionSegment,
          aircraftFulcrumContainer, aircraftFulcrumEdit, aircraftFulcrumSeparator);
    }
    // id holds the failed lookup's id, so a row without the separator reports
    // <package>:id/aircraft_fulcrum_separator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
