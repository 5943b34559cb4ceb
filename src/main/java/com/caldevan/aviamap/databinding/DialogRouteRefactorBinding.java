/*
 * Binds the route refactor dialog layout under a RelativeLayout root: a message text, a folder
 * icon, a new-folder button, a folder spinner, a name field, and a radio group with copy and
 * rename buttons. Callers inflate it or bind an existing view, and both reach bind. bind resolves
 * the eight ids in field order and builds the holder only when all of them are present; otherwise
 * it throws with the name of the first id that failed. The two radio buttons and the group are
 * separate fields, so callers can check either button directly or query the group.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class DialogRouteRefactorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView alertRefactorRouteMsg;

  @NonNull
  public final ImageButton btnNewFolder;

  @NonNull
  public final ImageView icFolder;

  @NonNull
  public final RadioButton rbCopy;

  @NonNull
  public final RadioGroup rbGroup;

  @NonNull
  public final RadioButton rbRename;

  @NonNull
  public final Spinner spinnerFolder;

  @NonNull
  public final EditText txtName;

  /**
   * Private so that every instance passes through bind's lookups first.
   */
  private DialogRouteRefactorBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView alertRefactorRouteMsg, @NonNull ImageButton btnNewFolder,
      @NonNull ImageView icFolder, @NonNull RadioButton rbCopy, @NonNull RadioGroup rbGroup,
      @NonNull RadioButton rbRename, @NonNull Spinner spinnerFolder, @NonNull EditText txtName) {
    this.rootView = rootView;
    this.alertRefactorRouteMsg = alertRefactorRouteMsg;
    this.btnNewFolder = btnNewFolder;
    this.icFolder = icFolder;
    this.rbCopy = rbCopy;
    this.rbGroup = rbGroup;
    this.rbRename = rbRename;
    this.spinnerFolder = spinnerFolder;
    this.txtName = txtName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRouteRefactorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRouteRefactorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent gives the root parent-based layout parameters, but attachment
    // waits for addView, so bind always gets the RelativeLayout itself.
    View root = inflater.inflate(R.layout.dialog_route_refactor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRouteRefactorBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block turns every failed lookup into a jump to the throw below. For example, if
    // rb_group is missing, id holds R.id.rb_group when break runs, and the later rb_rename,
    // spinner_folder and txt_Name lookups are never tried.
    missingId: {
      id = R.id.alert_refactor_route_msg;
      TextView alertRefactorRouteMsg = ViewBindings.findChildViewById(rootView, id);
      if (alertRefactorRouteMsg == null) {
        break missingId;
      }

      id = R.id.btn_new_folder;
      ImageButton btnNewFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnNewFolder == null) {
        break missingId;
      }

      id = R.id.ic_folder;
      ImageView icFolder = ViewBindings.findChildViewById(rootView, id);
      if (icFolder == null) {
        break missingId;
      }

      id = R.id.rb_copy;
      RadioButton rbCopy = ViewBindings.findChildViewById(rootView, id);
      if (rbCopy == null) {
        break missingId;
      }

      // The group is found by its own id and is separate from the two buttons' lookups, so the
      // layout must give it that id as well.
      id = R.id.rb_group;
      RadioGroup rbGroup = ViewBindings.findChildViewById(rootView, id);
      if (rbGroup == null) {
        break missingId;
      }

      id = R.id.rb_rename;
      RadioButton rbRename = ViewBindings.findChildViewById(rootView, id);
      if (rbRename == null) {
        break missingId;
      }

      id = R.id.spinner_folder;
      Spinner spinnerFolder = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFolder == null) {
        break missingId;
      }

      id = R.id.txt_Name;
      EditText txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; any other root class throws ClassCastException.
      return new DialogRouteRefactorBinding((RelativeLayout) rootView, alertRefactorRouteMsg,
          btnNewFolder, icFolder, rbCopy, rbGroup, rbRename, spinnerFolder, txtName);
    }
    // The resource name of the failed id goes into the exception message so the missing view can
    // be identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
