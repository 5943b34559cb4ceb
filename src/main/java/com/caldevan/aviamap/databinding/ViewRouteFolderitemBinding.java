/*
 * Connects the view_route_folderitem layout to typed fields: inflate adds the layout's views
 * straight into a parent the caller supplies, and bind then finds the icon, the ripple container,
 * the title and the expand image among the root's descendants. Whatever root bind receives becomes
 * getRoot, so for this binding the root is the parent that was passed in, not a newly inflated
 * view.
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

public final class ViewRouteFolderitemBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView listItemIcon;

  @NonNull
  public final RelativeLayout listItemRippleContainer;

  @NonNull
  public final TextView listItemTitle;

  @NonNull
  public final ImageView routeFolderExpand;

  private ViewRouteFolderitemBinding(@NonNull View rootView, @NonNull ImageView listItemIcon,
      @NonNull RelativeLayout listItemRippleContainer, @NonNull TextView listItemTitle,
      @NonNull ImageView routeFolderExpand) {
    this.rootView = rootView;
    this.listItemIcon = listItemIcon;
    this.listItemRippleContainer = listItemRippleContainer;
    this.listItemTitle = listItemTitle;
    this.routeFolderExpand = routeFolderExpand;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * This form has no detached option: the two-argument LayoutInflater.inflate with a non-null
   * parent attaches the inflated views to it, and its return value is ignored because bind works
   * on parent.
   */
  @NonNull
  public static ViewRouteFolderitemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent stops here with an exception whose message is parent, before anything is
    // inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_route_folderitem, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewRouteFolderitemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before its lookup, so when a lookup returns null and the block is
    // left, id names the first missing view in this order; with all four present the block returns
    // and the code after it never runs.
    missingId: {
      id = R.id.listItem_icon;
      ImageView listItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (listItemIcon == null) {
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

      id = R.id.routeFolder_Expand;
      ImageView routeFolderExpand = ViewBindings.findChildViewById(rootView, id);
      if (routeFolderExpand == null) {
        break missingId;
      }

      return new ViewRouteFolderitemBinding(rootView, listItemIcon, listItemRippleContainer,
          listItemTitle, routeFolderExpand);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
