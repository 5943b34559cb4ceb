/*
 * Binds the user waypoint dialog layout: a ScrollView root holding an icon combo box, two check
 * boxes, a coordinates input, two monitoring edit texts for name and remarks, and a warning text.
 * Three of the view classes come from the co.melvetro.views package and one from the app, so the
 * layout must use those exact classes for the implicit casts to succeed. Both inflate overloads
 * end in bind, which looks up the seven children in field order. It returns a holder only when
 * none of them is missing.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.FancyComboBox;
import co.melvetro.views.MonitoringEditText;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.views.CoordsInput;

public final class DialogUserWaypointBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final FancyComboBox cbIcon;

  @NonNull
  public final CheckBox cbSaveToDb;

  @NonNull
  public final CheckBox cbShowPopUP;

  @NonNull
  public final CoordsInput ctCoordsInput;

  @NonNull
  public final MonitoringEditText etName;

  @NonNull
  public final MonitoringEditText etRemarks;

  @NonNull
  public final TextView txtShowPopupWarning;

  /**
   * Private so that only bind, once every view has been found, can build an instance.
   */
  private DialogUserWaypointBinding(@NonNull ScrollView rootView, @NonNull FancyComboBox cbIcon,
      @NonNull CheckBox cbSaveToDb, @NonNull CheckBox cbShowPopUP,
      @NonNull CoordsInput ctCoordsInput, @NonNull MonitoringEditText etName,
      @NonNull MonitoringEditText etRemarks, @NonNull TextView txtShowPopupWarning) {
    this.rootView = rootView;
    this.cbIcon = cbIcon;
    this.cbSaveToDb = cbSaveToDb;
    this.cbShowPopUP = cbShowPopUP;
    this.ctCoordsInput = ctCoordsInput;
    this.etName = etName;
    this.etRemarks = etRemarks;
    this.txtShowPopupWarning = txtShowPopupWarning;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUserWaypointBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUserWaypointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent gives it the chance to supply layout parameters, while
    // attachment waits for addView so that the returned root is the ScrollView.
    View root = inflater.inflate(R.layout.dialog_user_waypoint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUserWaypointBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A null result breaks to the throw with id naming the view that was not found. For example,
    // if et_name is missing, the message names et_name even when et_Remarks and
    // txt_showPopupWarning are also absent, because they are never looked up.
    missingId: {
      id = R.id.cb_Icon;
      FancyComboBox cbIcon = ViewBindings.findChildViewById(rootView, id);
      if (cbIcon == null) {
        break missingId;
      }

      id = R.id.cb_saveToDb;
      CheckBox cbSaveToDb = ViewBindings.findChildViewById(rootView, id);
      if (cbSaveToDb == null) {
        break missingId;
      }

      // Resource ids are case-sensitive, so cb_showPopUP and txt_showPopupWarning must match the
      // layout's spelling exactly.
      id = R.id.cb_showPopUP;
      CheckBox cbShowPopUP = ViewBindings.findChildViewById(rootView, id);
      if (cbShowPopUP == null) {
        break missingId;
      }

      id = R.id.ct_CoordsInput;
      CoordsInput ctCoordsInput = ViewBindings.findChildViewById(rootView, id);
      if (ctCoordsInput == null) {
        break missingId;
      }

      id = R.id.et_name;
      MonitoringEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_Remarks;
      MonitoringEditText etRemarks = ViewBindings.findChildViewById(rootView, id);
      if (etRemarks == null) {
        break missingId;
      }

      id = R.id.txt_showPopupWarning;
      TextView txtShowPopupWarning = ViewBindings.findChildViewById(rootView, id);
      if (txtShowPopupWarning == null) {
        break missingId;
      }

      // The cast requires a ScrollView root; any other root class fails with ClassCastException.
      return new DialogUserWaypointBinding((ScrollView) rootView, cbIcon, cbSaveToDb, cbShowPopUP,
          ctCoordsInput, etName, etRemarks, txtShowPopupWarning);
    }
    // The numeric id is turned into its package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
