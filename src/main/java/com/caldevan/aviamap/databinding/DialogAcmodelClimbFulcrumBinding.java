/*
 * Binds the views of the dialog_acmodel_climb_fulcrum layout to typed fields, so callers can read
 * and fill the dialog's inputs without looking up ids themselves. Both inflate overloads build the
 * view tree and pass its root to bind. bind resolves each required child by id and hands the
 * results to the private constructor, so an instance exists only once every view has been found.
 * The first id that cannot be resolved aborts binding with a NullPointerException that names it.
 * The binding keeps view references and no other state.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.material.MaterialTextInput;

import com.google.android.flexbox.FlexboxLayout;
import com.caldevan.aviamap.R;

public final class DialogAcmodelClimbFulcrumBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to ScrollView, so a layout with any other
   * root type fails there with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialTextInput climbFulcrumAltitude;

  @NonNull
  public final MaterialTextInput climbFulcrumClimbrate;

  @NonNull
  public final MaterialTextInput climbFulcrumMass;

  @NonNull
  public final MaterialTextInput climbFulcrumTemperature;

  @NonNull
  public final MaterialTextInput climbFulcrumTemperatureIsaDeviation;

  @NonNull
  public final FlexboxLayout climbFulcrumTemps;

  @NonNull
  public final MaterialTextInput climbFulcrumVEAS;

  @NonNull
  public final TextView txtClimbFulcrumInfo;

  @NonNull
  public final TextView txtDialogTitle;

  /**
   * Private, so bind is the only way to build an instance. bind calls it only after all nine
   * lookups returned a view, which keeps every public field non-null.
   */
  private DialogAcmodelClimbFulcrumBinding(@NonNull ScrollView rootView,
      @NonNull MaterialTextInput climbFulcrumAltitude,
      @NonNull MaterialTextInput climbFulcrumClimbrate,
      @NonNull MaterialTextInput climbFulcrumMass,
      @NonNull MaterialTextInput climbFulcrumTemperature,
      @NonNull MaterialTextInput climbFulcrumTemperatureIsaDeviation,
      @NonNull FlexboxLayout climbFulcrumTemps, @NonNull MaterialTextInput climbFulcrumVEAS,
      @NonNull TextView txtClimbFulcrumInfo, @NonNull TextView txtDialogTitle) {
    this.rootView = rootView;
    this.climbFulcrumAltitude = climbFulcrumAltitude;
    this.climbFulcrumClimbrate = climbFulcrumClimbrate;
    this.climbFulcrumMass = climbFulcrumMass;
    this.climbFulcrumTemperature = climbFulcrumTemperature;
    this.climbFulcrumTemperatureIsaDeviation = climbFulcrumTemperatureIsaDeviation;
    this.climbFulcrumTemps = climbFulcrumTemps;
    this.climbFulcrumVEAS = climbFulcrumVEAS;
    this.txtClimbFulcrumInfo = txtClimbFulcrumInfo;
    this.txtDialogTitle = txtDialogTitle;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers can use scrolling methods
   * without casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and stays detached for the
   * caller to place.
   */
  @NonNull
  public static DialogAcmodelClimbFulcrumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false, so the parent only supplies layout params, and adds
   * the root itself when asked. parent must be non-null whenever attachToParent is true, because
   * addView is called on it.
   */
  @NonNull
  public static DialogAcmodelClimbFulcrumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_acmodel_climb_fulcrum, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the views in a fixed order, from altitude to dialog title, so when several are missing
   * the error names only the earliest.
   */
  @NonNull
  public static DialogAcmodelClimbFulcrumBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    missingId: {
      // findChildViewById searches the views beneath rootView, not rootView itself, and yields
      // null when no such id is found.
      id = R.id.climbFulcrum_altitude;
      MaterialTextInput climbFulcrumAltitude = ViewBindings.findChildViewById(rootView, id);
      if (climbFulcrumAltitude == null) {
        break missingId;
      }

      id = R.id.climbFulcrum_climbrate;
      MaterialTextInput climbFulcrumClimbrate = ViewBindings.findChildViewById(rootView, id);
      if (climbFulcrumClimbrate == null) {
        break missingId;
      }

      id = R.id.climbFulcrum_mass;
      MaterialTextInput climbFulcrumMass = ViewBindings.findChildViewById(rootView, id);
      if (climbFulcrumMass == null) {
        break missingId;
      }

      id = R.id.climbFulcrum_temperature;
      MaterialTextInput climbFulcrumTemperature = ViewBindings.findChildViewById(rootView, id);
      if (climbFulcrumTemperature == null) {
        break missingId;
      }

      id = R.id.climbFulcrum_temperature_isaDeviation;
      MaterialTextInput climbFulcrumTemperatureIsaDeviation = ViewBindings.findChildViewById(rootView, id);
      if (climbFulcrumTemperatureIsaDeviation == null) {
        break missingId;
      }

      id = R.id.climbFulcrum_temps;
      FlexboxLayout climbFulcrumTemps = ViewBindings.findChildViewById(rootView, id);
      if (climbFulcrumTemps == null) {
        break missingId;
      }

      id = R.id.climbFulcrum_VEAS;
      MaterialTextInput climbFulcrumVEAS = ViewBindings.findChildViewById(rootView, id);
      if (climbFulcrumVEAS == null) {
        break missingId;
      }

      id = R.id.txtClimbFulcrumInfo;
      TextView txtClimbFulcrumInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtClimbFulcrumInfo == null) {
        break missingId;
      }

      id = R.id.txtDialogTitle;
      TextView txtDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDialogTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast comes after them, so a missing child is
      // reported before a wrong root type.
      return new DialogAcmodelClimbFulcrumBinding((ScrollView) rootView, climbFulcrumAltitude,
          climbFulcrumClimbrate, climbFulcrumMass, climbFulcrumTemperature,
          climbFulcrumTemperatureIsaDeviation, climbFulcrumTemps, climbFulcrumVEAS,
          txtClimbFulcrumInfo, txtDialogTitle);
    }
    // Reached only through a break, with id still set to the lookup that failed. For example, if
    // altitude is found but climbrate is not, getResourceName gives the full package:type/name
    // form ending in id/climbFulcrum_climbrate.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never get a half-bound instance. A layout
    // edit that drops or renames one of these ids surfaces here on first inflation.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
