/*
 * Wraps the waypoints drawer layout: a LinearLayout root with a toolbar, status-bar and
 * navigation-bar tint views, an info area with an image and text, and a DragSortListView of
 * waypoints. bind checks eight child ids in declaration order and stops at the first missing one,
 * reporting it by name. The tenth field, waypointsDrawer, is not looked up but reuses the root, so
 * it and getRoot return the same object.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mobeta.android.dslv.DragSortListView;

import com.caldevan.aviamap.R;

public final class ViewDrawerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so callers need a cast for any widget-specific methods.
   */
  @NonNull
  public final View drawerNavigationbarTint;

  @NonNull
  public final RelativeLayout drawerNavigationbarTintContainer;

  /**
   * Also typed as a plain View; bind accepts any view class under this id.
   */
  @NonNull
  public final View statusbarTintDrawer;

  @NonNull
  public final Toolbar toolbarDrawer;

  @NonNull
  public final ScrollView waypointDrawerInfoContainer;

  @NonNull
  public final ImageView waypointDrawerInfoImg;

  @NonNull
  public final TextView waypointDrawerInfoText;

  /**
   * Its declared type is DragSortListView, so the view under waypointDrawer_List must be that
   * class or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final DragSortListView waypointDrawerList;

  /**
   * The same object as rootView; bind sets it from the root instead of finding it by id.
   */
  @NonNull
  public final LinearLayout waypointsDrawer;

  private ViewDrawerBinding(@NonNull LinearLayout rootView,
      @NonNull View drawerNavigationbarTint, @NonNull RelativeLayout drawerNavigationbarTintContainer,
      @NonNull View statusbarTintDrawer, @NonNull Toolbar toolbarDrawer,
      @NonNull ScrollView waypointDrawerInfoContainer, @NonNull ImageView waypointDrawerInfoImg,
      @NonNull TextView waypointDrawerInfoText, @NonNull DragSortListView waypointDrawerList,
      @NonNull LinearLayout waypointsDrawer) {
    this.rootView = rootView;
    this.drawerNavigationbarTint = drawerNavigationbarTint;
    this.drawerNavigationbarTintContainer = drawerNavigationbarTintContainer;
    this.statusbarTintDrawer = statusbarTintDrawer;
    this.toolbarDrawer = toolbarDrawer;
    this.waypointDrawerInfoContainer = waypointDrawerInfoContainer;
    this.waypointDrawerInfoImg = waypointDrawerInfoImg;
    this.waypointDrawerInfoText = waypointDrawerInfoText;
    this.waypointDrawerList = waypointDrawerList;
    this.waypointsDrawer = waypointsDrawer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the drawer's own root. The parent supplies layout params,
    // and addView attaches the root only when asked.
    View root = inflater.inflate(R.layout.view_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDrawerBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id that was not found.
    int id;
    // All eight lookups must succeed before the root is cast. If one fails, id holds that view's
    // id. For example, a layout without toolbar_drawer stops at the fourth lookup and reports it,
    // leaving the info and list views unchecked.
    missingId: {
      id = R.id.drawer_navigationbar_tint;
      View drawerNavigationbarTint = ViewBindings.findChildViewById(rootView, id);
      if (drawerNavigationbarTint == null) {
        break missingId;
      }

      id = R.id.drawer_navigationbar_tint_container;
      RelativeLayout drawerNavigationbarTintContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerNavigationbarTintContainer == null) {
        break missingId;
      }

      id = R.id.statusbar_tint_drawer;
      View statusbarTintDrawer = ViewBindings.findChildViewById(rootView, id);
      if (statusbarTintDrawer == null) {
        break missingId;
      }

      id = R.id.toolbar_drawer;
      Toolbar toolbarDrawer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDrawer == null) {
        break missingId;
      }

      id = R.id.waypointDrawer_InfoContainer;
      ScrollView waypointDrawerInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (waypointDrawerInfoContainer == null) {
        break missingId;
      }

      id = R.id.waypointDrawer_InfoImg;
      ImageView waypointDrawerInfoImg = ViewBindings.findChildViewById(rootView, id);
      if (waypointDrawerInfoImg == null) {
        break missingId;
      }

      id = R.id.waypointDrawer_InfoText;
      TextView waypointDrawerInfoText = ViewBindings.findChildViewById(rootView, id);
      if (waypointDrawerInfoText == null) {
        break missingId;
      }

      id = R.id.waypointDrawer_List;
      DragSortListView waypointDrawerList = ViewBindings.findChildViewById(rootView, id);
      if (waypointDrawerList == null) {
        break missingId;
      }

      // The root layout itself is the waypoints drawer.
      LinearLayout waypointsDrawer = (LinearLayout) rootView;

      // The root and waypointsDrawer come from casts of the same view, so a root that is not a
      // LinearLayout fails here with ClassCastException.
      return new ViewDrawerBinding((LinearLayout) rootView, drawerNavigationbarTint,
          drawerNavigationbarTintContainer, statusbarTintDrawer, toolbarDrawer,
          waypointDrawerInfoContainer, waypointDrawerInfoImg, waypointDrawerInfoText,
          waypointDrawerList, waypointsDrawer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
