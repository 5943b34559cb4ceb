/*
 * Typed holder for the alert_checkbox layout: a ScrollView root with a checkbox and a message text
 * view, both required. inflate creates the view tree, and bind finds each child by id, throwing a
 * NullPointerException with the resource name of the first one missing.
 */
package co.melvetro.ot.databinding;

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

import co.melvetro.ot.R;

public final class AlertCheckboxBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox oTAlertCheckbox;

  @NonNull
  public final TextView oTAlertMsg;

  private AlertCheckboxBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox oTAlertCheckbox, @NonNull TextView oTAlertMsg) {
    this.rootView = rootView;
    this.oTAlertCheckbox = oTAlertCheckbox;
    this.oTAlertMsg = oTAlertMsg;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; addView runs only when attachToParent is true, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.alert_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertCheckboxBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is updated before each lookup so the throw below reports the view that failed.
      id = R.id.oT_alert_checkbox;
      CheckBox oTAlertCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (oTAlertCheckbox == null) {
        break missingId;
      }

      id = R.id.oT_alert_msg;
      TextView oTAlertMsg = ViewBindings.findChildViewById(rootView, id);
      if (oTAlertMsg == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView.
      return new AlertCheckboxBinding((ScrollView) rootView, oTAlertCheckbox, oTAlertMsg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
