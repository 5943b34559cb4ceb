/*
 * Holds the views of the route verification dialog: a ScrollView root with a title text, an info
 * text, a general route info view and a verify route view, the last two being the app's own
 * classes. inflate routes into bind, which finds the four children in order. bind then either
 * builds the holder or throws an exception naming the first missing id. The layout must use
 * exactly these classes for those ids, or the implicit cast at assignment fails.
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

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.GeneralRouteInfoView;
import com.caldevan.aviamap.route.verify.VerifyRouteView;

public final class DialogRouteVerifyBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final GeneralRouteInfoView generalInfo;

  @NonNull
  public final TextView txtDialogTitle;

  @NonNull
  public final TextView txtInfo;

  @NonNull
  public final VerifyRouteView verifyRouteView;

  private DialogRouteVerifyBinding(@NonNull ScrollView rootView,
      @NonNull GeneralRouteInfoView generalInfo, @NonNull TextView txtDialogTitle,
      @NonNull TextView txtInfo, @NonNull VerifyRouteView verifyRouteView) {
    this.rootView = rootView;
    this.generalInfo = generalInfo;
    this.txtDialogTitle = txtDialogTitle;
    this.txtInfo = txtInfo;
    this.verifyRouteView = verifyRouteView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRouteVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRouteVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters, but attaching is done separately so that the
    // ScrollView root is what bind receives.
    View root = inflater.inflate(R.layout.dialog_route_verify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRouteVerifyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any null lookup breaks out to the throw with id still holding the id that failed. For
    // example, a missing txtInfo reports txtInfo, even when verify_route_view is also absent.
    missingId: {
      id = R.id.generalInfo;
      GeneralRouteInfoView generalInfo = ViewBindings.findChildViewById(rootView, id);
      if (generalInfo == null) {
        break missingId;
      }

      id = R.id.txtDialogTitle;
      TextView txtDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDialogTitle == null) {
        break missingId;
      }

      id = R.id.txtInfo;
      TextView txtInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtInfo == null) {
        break missingId;
      }

      id = R.id.verify_route_view;
      VerifyRouteView verifyRouteView = ViewBindings.findChildViewById(rootView, id);
      if (verifyRouteView == null) {
        break missingId;
      }

      // The cast requires a ScrollView root; any other root class throws ClassCastException.
      return new DialogRouteVerifyBinding((ScrollView) rootView, generalInfo, txtDialogTitle,
          txtInfo, verifyRouteView);
    }
    // The failed id is turned into its resource name so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
