/*
 * Typed holder for the activity_info layout: a RelativeLayout root and three required children, a
 * button and two text views. inflate creates the tree and delegates to bind. bind finds each child
 * by id, stops at the first one missing and throws a NullPointerException carrying that id's
 * resource name.
 */
package co.melvetro.ot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.ot.R;

public final class ActivityInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button infoPrivacyPoilcy;

  @NonNull
  public final TextView licensesText;

  @NonNull
  public final TextView licensesTitle;

  private ActivityInfoBinding(@NonNull RelativeLayout rootView,
      @NonNull Button infoPrivacyPoilcy, @NonNull TextView licensesText,
      @NonNull TextView licensesTitle) {
    this.rootView = rootView;
    this.infoPrivacyPoilcy = infoPrivacyPoilcy;
    this.licensesText = licensesText;
    this.licensesTitle = licensesTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies layout params; the view is added to it below, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInfoBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup overwrites id before its result is checked, so after a break id names the view
    // that was not found.
    missingId: {
      id = R.id.info_privacy_poilcy;
      Button infoPrivacyPoilcy = ViewBindings.findChildViewById(rootView, id);
      if (infoPrivacyPoilcy == null) {
        break missingId;
      }

      id = R.id.licenses_text;
      TextView licensesText = ViewBindings.findChildViewById(rootView, id);
      if (licensesText == null) {
        break missingId;
      }

      id = R.id.licenses_title;
      TextView licensesTitle = ViewBindings.findChildViewById(rootView, id);
      if (licensesTitle == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws.
      return new ActivityInfoBinding((RelativeLayout) rootView, infoPrivacyPoilcy, licensesText,
          licensesTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
