/*
 * Binds the license screen's layout to typed fields. Either inflate method loads the layout and
 * passes its root to bind, which looks up the nested add-on card and the info text view and wraps
 * the card in its own binding. The root must be a RelativeLayout. The first view not found stops
 * the lookup, and the method throws with that view's resource name.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldevan.aviamap.R;

public final class ActivityLicenseBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewAddonItemBinding licensingLicense;

  @NonNull
  public final TextView premiumInfo;

  private ActivityLicenseBinding(@NonNull RelativeLayout rootView,
      @NonNull ViewAddonItemBinding licensingLicense, @NonNull TextView premiumInfo) {
    this.rootView = rootView;
    this.licensingLicense = licensingLicense;
    this.premiumInfo = premiumInfo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so bind always receives the layout's own root rather than the
    // parent; attaching is done by hand just below.
    View root = inflater.inflate(R.layout.activity_license, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLicenseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each missing view sets id and breaks out of this labeled block, so control falls through to
    // the throw below instead of reaching the constructor.
    missingId: {
      View licensingLicense;
      licensingLicense = rootView.findViewById(R.id.licensing_License);
      if (licensingLicense == null) {
        id = R.id.licensing_License;
        break missingId;
      }
      // The nested card is bound before the next lookup, so a view missing inside the card throws
      // from ViewAddonItemBinding.bind with that inner view's name.
      ViewAddonItemBinding binding_licensingLicense = ViewAddonItemBinding.bind(licensingLicense);

      TextView premiumInfo = rootView.findViewById(R.id.premium_info);
      if (premiumInfo == null) {
        id = R.id.premium_info;
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with a ClassCastException rather than the
      // missing-view error.
      return new ActivityLicenseBinding((RelativeLayout) rootView, binding_licensingLicense,
          premiumInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
