/*
 * Binds the view_listitem layout. Its content is inflated straight into a parent the caller must
 * supply, and that parent becomes the binding's root. It differs from the other bindings here:
 * there is one inflate overload, no detached option, and getRoot returns a plain View. bind then
 * finds the icon, info text, ripple container and title by id under the root.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

/** A view binding that contains a method for inflating it, getting its root view, and for binding it to a view already in the view tree. */
public final class ViewListitemBinding implements ViewBinding {
  /**
   * Typed View with no cast anywhere, so any parent passed to inflate, or any view passed to bind,
   * is accepted as the root.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView listItemIcon;

  @NonNull
  public final TextView listItemInfo;

  @NonNull
  public final RelativeLayout listItemRippleContainer;

  @NonNull
  public final TextView listItemTitle;

  private ViewListitemBinding(@NonNull View rootView, @NonNull ImageView listItemIcon,
      @NonNull TextView listItemInfo, @NonNull RelativeLayout listItemRippleContainer,
      @NonNull TextView listItemTitle) {
    this.rootView = rootView;
    this.listItemIcon = listItemIcon;
    this.listItemInfo = listItemInfo;
    this.listItemRippleContainer = listItemRippleContainer;
    this.listItemTitle = listItemTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewListitemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is needed twice: it receives the inflated views and it becomes the root passed to
    // bind. A null would leave nothing to attach to or search.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root, this two-argument inflate attaches the layout's views to parent. bind
    // therefore runs on parent and not on a separately returned view.
    inflater.inflate(R.layout.view_listitem, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewListitemBinding bind(@NonNull View rootView) {
    // On an early exit from the block, id holds the first view that could not be found.
    int id;
    // The lookups search every child of the root. If parent already holds views with these ids,
    // each lookup returns the first match in child order. The block exits at the first id not
    // found.
    missingId: {
      id = R.id.listItem_icon;
      ImageView listItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (listItemIcon == null) {
        break missingId;
      }

      id = R.id.listItem_info;
      TextView listItemInfo = ViewBindings.findChildViewById(rootView, id);
      if (listItemInfo == null) {
        break missingId;
      }

      id = R.id.listItem_rippleContainer;
      RelativeLayout listItemRippleContainer = ViewBindings.findChildViewById(rootView, id);
      if (listItemRippleContainer == null) {
        break missingId;
      }

      id = R.id.listItem_title;
      TextView listItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (listItemTitle == null) {
        break missingId;
      }

      return new ViewListitemBinding(rootView, listItemIcon, listItemInfo, listItemRippleContainer,
          listItemTitle);
    }
    // Example: if the icon and info views are found but listItem_rippleContainer is not, id still
    // holds that container's id and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
