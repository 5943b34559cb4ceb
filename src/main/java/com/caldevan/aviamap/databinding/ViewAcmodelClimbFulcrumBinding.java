/*
 * Binds one climb-fulcrum row: a RelativeLayout root with texts for altitude, climb rate, M, T and
 * VEAS, a LinearLayout container, an edit button and a separator. inflate creates the row,
 * optionally adds it to a parent, and passes the root to bind. bind resolves each child by id in a
 * fixed order and stores the results in final public fields for callers to fill and wire up.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewAcmodelClimbFulcrumBinding implements ViewBinding {
  /**
   * Reached only through getRoot; bind casts the passed view to RelativeLayout, so the row's top
   * element must be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView aircraftClbfulcrumAlt;

  @NonNull
  public final TextView aircraftClbfulcrumClimbrate;

  @NonNull
  public final TextView aircraftClbfulcrumM;

  @NonNull
  public final TextView aircraftClbfulcrumT;

  @NonNull
  public final TextView aircraftClbfulcrumVEAS;

  /**
   * The same resource id is a RelativeLayout in the fuel item binding; each binding searches only
   * under its own root, so the types don't clash, but each layout's XML must keep the type its
   * binding expects.
   */
  @NonNull
  public final LinearLayout aircraftFulcrumContainer;

  @NonNull
  public final ImageButton aircraftFulcrumEdit;

  /**
   * Typed as plain View, so any view class used in the XML satisfies it without a cast.
   */
  @NonNull
  public final View aircraftFulcrumSeparator;

  private ViewAcmodelClimbFulcrumBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView aircraftClbfulcrumAlt, @NonNull TextView aircraftClbfulcrumClimbrate,
      @NonNull TextView aircraftClbfulcrumM, @NonNull TextView aircraftClbfulcrumT,
      @NonNull TextView aircraftClbfulcrumVEAS, @NonNull LinearLayout aircraftFulcrumContainer,
      @NonNull ImageButton aircraftFulcrumEdit, @NonNull View aircraftFulcrumSeparator) {
    this.rootView = rootView;
    this.aircraftClbfulcrumAlt = aircraftClbfulcrumAlt;
    this.aircraftClbfulcrumClimbrate = aircraftClbfulcrumClimbrate;
    this.aircraftClbfulcrumM = aircraftClbfulcrumM;
    this.aircraftClbfulcrumT = aircraftClbfulcrumT;
    this.aircraftClbfulcrumVEAS = aircraftClbfulcrumVEAS;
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
  public static ViewAcmodelClimbFulcrumBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater cannot build layout params for the root, so the root's layout_
    // attributes from the XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAcmodelClimbFulcrumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the returned view is the row root,
    // which bind needs, not the parent.
    View root = inflater.inflate(R.layout.view_acmodel_climb_fulcrum, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAcmodelClimbFulcrumBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Lookups go in this order; if both the M and T texts are missing, the message names
    // aircraft_clbfulcrum_m because it is checked first.
    missingId: {
      id = R.id.aircraft_clbfulcrum_alt;
      TextView aircraftClbfulcrumAlt = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClbfulcrumAlt == null) {
        break missingId;
      }

      id = R.id.aircraft_clbfulcrum_climbrate;
      TextView aircraftClbfulcrumClimbrate = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClbfulcrumClimbrate == null) {
        break missingId;
      }

      id = R.id.aircraft_clbfulcrum_m;
      TextView aircraftClbfulcrumM = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClbfulcrumM == null) {
        break missingId;
      }

      id = R.id.aircraft_clbfulcrum_T;
      TextView aircraftClbfulcrumT = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClbfulcrumT == null) {
        break missingId;
      }

      id = R.id.aircraft_clbfulcrum_VEAS;
      TextView aircraftClbfulcrumVEAS = ViewBindings.findChildViewById(rootView, id);
      if (aircraftClbfulcrumVEAS == null) {
        break missingId;
      }

      id = R.id.aircraft_fulcrum_container;
      LinearLayout aircraftFulcrumContainer = ViewBindings.findChildViewById(rootView, id);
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

      return new ViewAcmodelClimbFulcrumBinding((RelativeLayout) rootView, aircraftClbfulcrumAlt,
          aircraftClbfulcrumClimbrate, aircraftClbfulcrumM, aircraftClbfulcrumT,
          aircraftClbfulcrumVEAS, aircraftFulcrumContainer, aircraftFulcrumEdit,
          aircraftFulcrumSeparator);
    }
    // id still holds the failing lookup's id here, because the block above is left only by break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
