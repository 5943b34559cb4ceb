/*
 * Binds the dialog_small_print layout, a ScrollView root whose single required child is the
 * smallPrintText TextView. Inflate produces the tree, and bind looks up that one child, building
 * the binding only if the child exists and otherwise throwing a NullPointerException that names
 * the missing ID.
 */
package co.melvetro.ot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.ot.R;

public final class DialogSmallPrintBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView smallPrintText;

  private DialogSmallPrintBinding(@NonNull ScrollView rootView, @NonNull TextView smallPrintText) {
    this.rootView = rootView;
    this.smallPrintText = smallPrintText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSmallPrintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSmallPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached so bind receives the ScrollView root, not parent; parent must be
    // non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_small_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSmallPrintBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.small_print_text;
      // With only one lookup, a break here always means small_print_text was not found below
      // rootView.
      TextView smallPrintText = ViewBindings.findChildViewById(rootView, id);
      if (smallPrintText == null) {
        break missingId;
      }

      // The cast requires rootView to be a ScrollView.
      return new DialogSmallPrintBinding((ScrollView) rootView, smallPrintText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
