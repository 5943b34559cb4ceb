/*
 * Typed holder for the alert_list_preference layout: a ScrollView root holding a message text view
 * and a radio group, both required. bind finds them by id in that order and throws a
 * NullPointerException naming the first one absent. inflate creates the tree and passes it to
 * bind.
 */
package co.melvetro.ot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.ot.R;

public final class AlertListPreferenceBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView oTAlertMsg;

  @NonNull
  public final RadioGroup oTAlertRadioGroup;

  private AlertListPreferenceBinding(@NonNull ScrollView rootView, @NonNull TextView oTAlertMsg,
      @NonNull RadioGroup oTAlertRadioGroup) {
    this.rootView = rootView;
    this.oTAlertMsg = oTAlertMsg;
    this.oTAlertRadioGroup = oTAlertRadioGroup;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertListPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    // Form without a parent; the returned root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertListPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.alert_list_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertListPreferenceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Uses the same oT_alert_msg id as the checkbox alert layout; each binding searches only
      // inside its own root, so each finds its own message view.
      id = R.id.oT_alert_msg;
      TextView oTAlertMsg = ViewBindings.findChildViewById(rootView, id);
      if (oTAlertMsg == null) {
        break missingId;
      }

      id = R.id.oT_alert_radioGroup;
      RadioGroup oTAlertRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (oTAlertRadioGroup == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ScrollView.
      return new AlertListPreferenceBinding((ScrollView) rootView, oTAlertMsg, oTAlertRadioGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
