/*
 * Gives typed access to the clear button and the monitoring text field of the clearable_edittext
 * layout. inflate() adds the layout's views to the given parent and then binds against that
 * parent, so the parent is the root. bind() looks up each child by id and fails at once if either
 * is missing.
 */
package co.melvetro.views.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.MonitoringEditText;
import co.melvetro.views.R;

public final class ClearableEdittextBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton clearableEdittextClear;

  @NonNull
  public final MonitoringEditText clearableEdittextTxt;

  private ClearableEdittextBinding(@NonNull View rootView,
      @NonNull ImageButton clearableEdittextClear,
      @NonNull MonitoringEditText clearableEdittextTxt) {
    this.rootView = rootView;
    this.clearableEdittextClear = clearableEdittextClear;
    this.clearableEdittextTxt = clearableEdittextTxt;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ClearableEdittextBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A parent is required because the layout is inflated into it and the parent itself becomes
    // the binding's root; there is no detached variant.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.clearable_edittext, parent);
    return bind(parent);
  }

  @NonNull
  public static ClearableEdittextBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break always leaves the id of the first
    // missing view. For example, if the button is found but the text field is not, id holds
    // clearable_edittext_txt when the exception is built.
    missingId: {
      id = R.id.clearable_edittext_clear;
      ImageButton clearableEdittextClear = ViewBindings.findChildViewById(rootView, id);
      if (clearableEdittextClear == null) {
        break missingId;
      }

      id = R.id.clearable_edittext_txt;
      MonitoringEditText clearableEdittextTxt = ViewBindings.findChildViewById(rootView, id);
      if (clearableEdittextTxt == null) {
        break missingId;
      }

      return new ClearableEdittextBinding(rootView, clearableEdittextClear, clearableEdittextTxt);
    }
    // The numeric id is turned into its full resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
