/*
 * Binds the eleven views of the dialog_altitude_offset layout to typed fields: two EditTexts,
 * eight TextViews and one CheckBox. The inflate overloads build the tree and delegate to bind.
 * bind resolves each id in a fixed sequence and passes the views to the private constructor only
 * when all of them exist. The first absent id ends binding with a NullPointerException that names
 * its resource. No listeners or values are set here, so whatever the layout defines or the caller
 * later sets is what the dialog shows.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class DialogAltitudeOffsetBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the given view to RelativeLayout, so a different root
   * type fails there with a ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The altitude and offset values are EditTexts and can be typed into. The gps value is a
   * TextView, and each of the three has its own title and unit TextView.
   */
  @NonNull
  public final EditText dialogAltitudeOffsetAltitude;

  @NonNull
  public final TextView dialogAltitudeOffsetAltitudeTitle;

  @NonNull
  public final TextView dialogAltitudeOffsetAltitudeUnit;

  @NonNull
  public final TextView dialogAltitudeOffsetDescr;

  /**
   * Its checked state comes only from the layout or the caller, because the binding attaches no
   * listener.
   */
  @NonNull
  public final CheckBox dialogAltitudeOffsetGeoidCorrection;

  @NonNull
  public final TextView dialogAltitudeOffsetGps;

  @NonNull
  public final TextView dialogAltitudeOffsetGpsTitle;

  @NonNull
  public final TextView dialogAltitudeOffsetGpsUnit;

  @NonNull
  public final EditText dialogAltitudeOffsetOffset;

  @NonNull
  public final TextView dialogAltitudeOffsetOffsetTitle;

  @NonNull
  public final TextView dialogAltitudeOffsetOffsetUnit;

  /**
   * Private; reached only from bind after all eleven lookups succeed, so none of the public fields
   * can be null.
   */
  private DialogAltitudeOffsetBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText dialogAltitudeOffsetAltitude,
      @NonNull TextView dialogAltitudeOffsetAltitudeTitle,
      @NonNull TextView dialogAltitudeOffsetAltitudeUnit,
      @NonNull TextView dialogAltitudeOffsetDescr,
      @NonNull CheckBox dialogAltitudeOffsetGeoidCorrection,
      @NonNull TextView dialogAltitudeOffsetGps, @NonNull TextView dialogAltitudeOffsetGpsTitle,
      @NonNull TextView dialogAltitudeOffsetGpsUnit, @NonNull EditText dialogAltitudeOffsetOffset,
      @NonNull TextView dialogAltitudeOffsetOffsetTitle,
      @NonNull TextView dialogAltitudeOffsetOffsetUnit) {
    this.rootView = rootView;
    this.dialogAltitudeOffsetAltitude = dialogAltitudeOffsetAltitude;
    this.dialogAltitudeOffsetAltitudeTitle = dialogAltitudeOffsetAltitudeTitle;
    this.dialogAltitudeOffsetAltitudeUnit = dialogAltitudeOffsetAltitudeUnit;
    this.dialogAltitudeOffsetDescr = dialogAltitudeOffsetDescr;
    this.dialogAltitudeOffsetGeoidCorrection = dialogAltitudeOffsetGeoidCorrection;
    this.dialogAltitudeOffsetGps = dialogAltitudeOffsetGps;
    this.dialogAltitudeOffsetGpsTitle = dialogAltitudeOffsetGpsTitle;
    this.dialogAltitudeOffsetGpsUnit = dialogAltitudeOffsetGpsUnit;
    this.dialogAltitudeOffsetOffset = dialogAltitudeOffsetOffset;
    this.dialogAltitudeOffsetOffsetTitle = dialogAltitudeOffsetOffsetTitle;
    this.dialogAltitudeOffsetOffsetUnit = dialogAltitudeOffsetOffsetUnit;
  }

  /**
   * Returns the RelativeLayout type instead of a plain View, so callers need no cast for
   * layout-specific calls.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root comes back unattached and without layout params
   * from a container.
   */
  @NonNull
  public static DialogAltitudeOffsetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false, letting the parent supply layout params without being
   * modified, then calls addView itself. Passing attachToParent true with a null parent fails at
   * addView.
   */
  @NonNull
  public static DialogAltitudeOffsetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_altitude_offset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the views in the same order as the fields: altitude group, description, geoid
   * checkbox, gps group, then offset group. Only the first missing one is reported, even if later
   * ones are missing too.
   */
  @NonNull
  public static DialogAltitudeOffsetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    missingId: {
      // findChildViewById searches the descendants of rootView, not rootView itself, and gives
      // null when the id is absent.
      id = R.id.dialog_altitude_offset_altitude;
      EditText dialogAltitudeOffsetAltitude = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetAltitude == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_altitude_title;
      TextView dialogAltitudeOffsetAltitudeTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetAltitudeTitle == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_altitude_unit;
      TextView dialogAltitudeOffsetAltitudeUnit = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetAltitudeUnit == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_descr;
      TextView dialogAltitudeOffsetDescr = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetDescr == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_geoid_correction;
      CheckBox dialogAltitudeOffsetGeoidCorrection = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetGeoidCorrection == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_gps;
      TextView dialogAltitudeOffsetGps = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetGps == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_gps_title;
      TextView dialogAltitudeOffsetGpsTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetGpsTitle == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_gps_unit;
      TextView dialogAltitudeOffsetGpsUnit = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetGpsUnit == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_offset;
      EditText dialogAltitudeOffsetOffset = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetOffset == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_offset_title;
      TextView dialogAltitudeOffsetOffsetTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetOffsetTitle == null) {
        break missingId;
      }

      id = R.id.dialog_altitude_offset_offset_unit;
      TextView dialogAltitudeOffsetOffsetUnit = ViewBindings.findChildViewById(rootView, id);
      if (dialogAltitudeOffsetOffsetUnit == null) {
        break missingId;
      }

      // Runs only after every lookup succeeded. Doing the cast last means a missing child is
      // reported before a wrong root type.
      return new DialogAltitudeOffsetBinding((RelativeLayout) rootView, dialogAltitudeOffsetAltitude,
          dialogAltitudeOffsetAltitudeTitle, dialogAltitudeOffsetAltitudeUnit,
          dialogAltitudeOffsetDescr, dialogAltitudeOffsetGeoidCorrection, dialogAltitudeOffsetGps,
          dialogAltitudeOffsetGpsTitle, dialogAltitudeOffsetGpsUnit, dialogAltitudeOffsetOffset,
          dialogAltitudeOffsetOffsetTitle, dialogAltitudeOffsetOffsetUnit);
    }
    // Reached only by a break, so id holds the lookup that failed. For example, if every view up
    // to the gps unit is found but dialog_altitude_offset_offset is not, that id's full
    // package:type/name string goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null ensures no partially bound instance reaches
    // callers. Renaming or removing one of these ids in the layout shows up here the first time
    // the dialog inflates.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
