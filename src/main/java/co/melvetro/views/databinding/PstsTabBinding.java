/*
 * Binds the psts_tab layout, whose root is itself the title TextView, so the root and pstsTabTitle
 * refer to the same view. The one-argument inflate() gives a detached view; the three-argument
 * form can add it to a parent afterwards.
 */
package co.melvetro.views.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import co.melvetro.views.R;

public final class PstsTabBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView pstsTabTitle;

  private PstsTabBinding(@NonNull TextView rootView, @NonNull TextView pstsTabTitle) {
    this.rootView = rootView;
    this.pstsTabTitle = pstsTabTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static PstsTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PstsTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false, so the parent only supplies layout params and the new view
    // is returned rather than the parent. Attaching happens separately below, so a null parent
    // only works when attachToParent is false.
    View root = inflater.inflate(R.layout.psts_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PstsTabBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

      // The root is cast directly with no id lookup, because the layout's root view is the title;
      // a root that is not a TextView fails here with a ClassCastException.
      TextView pstsTabTitle = (TextView) rootView;

      return new PstsTabBinding((TextView) rootView, pstsTabTitle);
  }
}
