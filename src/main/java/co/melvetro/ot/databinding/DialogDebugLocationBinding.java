/*
 * Holds typed references to the views of the dialog_debug_location layout. That layout's root is a
 * ConstraintLayout containing five EditText inputs (etAlt, etHeading, etLat, etLng, etSpeed), a
 * label TextView and a unit TextView for each input, and two Barrier views. Either inflate method
 * builds the view tree and hands its root to bind, which resolves every child by ID before calling
 * the private constructor. An instance therefore exists only when all seventeen child views were
 * found. The object keeps no state beyond these references.
 */
package co.melvetro.ot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.ot.R;

public final class DialogDebugLocationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrierTitle;

  @NonNull
  public final Barrier barrierUnits;

  @NonNull
  public final EditText etAlt;

  @NonNull
  public final EditText etHeading;

  @NonNull
  public final EditText etLat;

  @NonNull
  public final EditText etLng;

  @NonNull
  public final EditText etSpeed;

  @NonNull
  public final TextView txtAlt;

  @NonNull
  public final TextView txtAltUnit;

  @NonNull
  public final TextView txtHeading;

  @NonNull
  public final TextView txtHeadingUnit;

  @NonNull
  public final TextView txtLat;

  @NonNull
  public final TextView txtLatUnit;

  @NonNull
  public final TextView txtLng;

  @NonNull
  public final TextView txtLngUnit;

  @NonNull
  public final TextView txtSpeed;

  @NonNull
  public final TextView txtSpeedUnit;

  private DialogDebugLocationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierTitle, @NonNull Barrier barrierUnits, @NonNull EditText etAlt,
      @NonNull EditText etHeading, @NonNull EditText etLat, @NonNull EditText etLng,
      @NonNull EditText etSpeed, @NonNull TextView txtAlt, @NonNull TextView txtAltUnit,
      @NonNull TextView txtHeading, @NonNull TextView txtHeadingUnit, @NonNull TextView txtLat,
      @NonNull TextView txtLatUnit, @NonNull TextView txtLng, @NonNull TextView txtLngUnit,
      @NonNull TextView txtSpeed, @NonNull TextView txtSpeedUnit) {
    this.rootView = rootView;
    this.barrierTitle = barrierTitle;
    this.barrierUnits = barrierUnits;
    this.etAlt = etAlt;
    this.etHeading = etHeading;
    this.etLat = etLat;
    this.etLng = etLng;
    this.etSpeed = etSpeed;
    this.txtAlt = txtAlt;
    this.txtAltUnit = txtAltUnit;
    this.txtHeading = txtHeading;
    this.txtHeadingUnit = txtHeadingUnit;
    this.txtLat = txtLat;
    this.txtLatUnit = txtLatUnit;
    this.txtLng = txtLng;
    this.txtLngUnit = txtLngUnit;
    this.txtSpeed = txtSpeed;
    this.txtSpeedUnit = txtSpeedUnit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root is created with no parent and is left
   * detached for the caller to place.
   */
  @NonNull
  public static DialogDebugLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDebugLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, because LayoutInflater would otherwise
    // return parent instead of the new root, and bind needs the ConstraintLayout itself. Parent is
    // still passed so the root gets layout params suited to it.
    View root = inflater.inflate(R.layout.dialog_debug_location, parent, false);
    // Parent must be non-null whenever attachToParent is true, since it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks each required child ID in turn and builds the binding only if all are present; on the
   * first absent one it throws rather than return a partial binding.
   */
  @NonNull
  public static DialogDebugLocationBinding bind(@NonNull View rootView) {
    // Holds the ID most recently looked up, so after a break it names exactly the view that was
    // not found.
    int id;
    missingId: {
      id = R.id.barrierTitle;
      // Lookups run in a fixed order and stop at the first miss. If barrierTitle, barrierUnits,
      // etAlt and etHeading resolve but etLat does not, id is left at R.id.etLat, the message
      // names that ID, and the views after it are never searched.
      Barrier barrierTitle = ViewBindings.findChildViewById(rootView, id);
      if (barrierTitle == null) {
        break missingId;
      }

      id = R.id.barrierUnits;
      Barrier barrierUnits = ViewBindings.findChildViewById(rootView, id);
      if (barrierUnits == null) {
        break missingId;
      }

      id = R.id.etAlt;
      EditText etAlt = ViewBindings.findChildViewById(rootView, id);
      if (etAlt == null) {
        break missingId;
      }

      id = R.id.etHeading;
      EditText etHeading = ViewBindings.findChildViewById(rootView, id);
      if (etHeading == null) {
        break missingId;
      }

      id = R.id.etLat;
      EditText etLat = ViewBindings.findChildViewById(rootView, id);
      if (etLat == null) {
        break missingId;
      }

      id = R.id.etLng;
      EditText etLng = ViewBindings.findChildViewById(rootView, id);
      if (etLng == null) {
        break missingId;
      }

      id = R.id.etSpeed;
      EditText etSpeed = ViewBindings.findChildViewById(rootView, id);
      if (etSpeed == null) {
        break missingId;
      }

      id = R.id.txtAlt;
      TextView txtAlt = ViewBindings.findChildViewById(rootView, id);
      if (txtAlt == null) {
        break missingId;
      }

      id = R.id.txtAltUnit;
      TextView txtAltUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtAltUnit == null) {
        break missingId;
      }

      id = R.id.txtHeading;
      TextView txtHeading = ViewBindings.findChildViewById(rootView, id);
      if (txtHeading == null) {
        break missingId;
      }

      id = R.id.txtHeadingUnit;
      TextView txtHeadingUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtHeadingUnit == null) {
        break missingId;
      }

      id = R.id.txtLat;
      TextView txtLat = ViewBindings.findChildViewById(rootView, id);
      if (txtLat == null) {
        break missingId;
      }

      id = R.id.txtLatUnit;
      TextView txtLatUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtLatUnit == null) {
        break missingId;
      }

      id = R.id.txtLng;
      TextView txtLng = ViewBindings.findChildViewById(rootView, id);
      if (txtLng == null) {
        break missingId;
      }

      id = R.id.txtLngUnit;
      TextView txtLngUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtLngUnit == null) {
        break missingId;
      }

      id = R.id.txtSpeed;
      TextView txtSpeed = ViewBindings.findChildViewById(rootView, id);
      if (txtSpeed == null) {
        break missingId;
      }

      id = R.id.txtSpeedUnit;
      TextView txtSpeedUnit = ViewBindings.findChildViewById(rootView, id);
      if (txtSpeedUnit == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if rootView
      // is not a ConstraintLayout.
      return new DialogDebugLocationBinding((ConstraintLayout) rootView, barrierTitle, barrierUnits,
          etAlt, etHeading, etLat, etLng, etSpeed, txtAlt, txtAltUnit, txtHeading, txtHeadingUnit,
          txtLat, txtLatUnit, txtLng, txtLngUnit, txtSpeed, txtSpeedUnit);
    }
    // Turns the numeric ID into its full resource name so the exception message says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
