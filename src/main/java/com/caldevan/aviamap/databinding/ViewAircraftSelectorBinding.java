/*
 * Wraps an aircraft selector layout whose root is a LinearLayout and exposes its edit button,
 * aircraft spinner and a text view as final fields. Both inflate overloads end in bind. bind looks
 * up each child by id in a fixed order and builds the binding only when all three are found;
 * otherwise it throws a NullPointerException that names the first id it could not find.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewAircraftSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnEditAircraft;

  @NonNull
  public final Spinner spnAircraft;

  @NonNull
  public final TextView txtAircraftNoClimbdescent;

  private ViewAircraftSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnEditAircraft, @NonNull Spinner spnAircraft,
      @NonNull TextView txtAircraftNoClimbdescent) {
    this.rootView = rootView;
    this.btnEditAircraft = btnEditAircraft;
    this.spnAircraft = spnAircraft;
    this.txtAircraftNoClimbdescent = txtAircraftNoClimbdescent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAircraftSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAircraftSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, which bind
    // needs. The parent is still passed so the root gets layout params from it, and addView
    // attaches it only when asked.
    View root = inflater.inflate(R.layout.view_aircraft_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAircraftSelectorBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id that was not found.
    int id;
    // A failed lookup leaves this block with id still set to that view, so the code after the
    // block reports exactly one name. Reaching the return means all three lookups succeeded.
    missingId: {
      id = R.id.btn_editAircraft;
      ImageButton btnEditAircraft = ViewBindings.findChildViewById(rootView, id);
      if (btnEditAircraft == null) {
        break missingId;
      }

      id = R.id.spn_Aircraft;
      Spinner spnAircraft = ViewBindings.findChildViewById(rootView, id);
      if (spnAircraft == null) {
        break missingId;
      }

      id = R.id.txt_Aircraft_no_climbdescent;
      TextView txtAircraftNoClimbdescent = ViewBindings.findChildViewById(rootView, id);
      if (txtAircraftNoClimbdescent == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the inflated root is a LinearLayout.
      return new ViewAircraftSelectorBinding((LinearLayout) rootView, btnEditAircraft, spnAircraft,
          txtAircraftNoClimbdescent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
