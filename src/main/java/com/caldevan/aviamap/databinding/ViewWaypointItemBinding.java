/*
 * Wraps an inflated view_waypoint_item layout and exposes its children as typed final fields.
 * inflate creates the tree and passes it to bind, which looks up nine children by id. bind then
 * builds the binding through the private constructor. A missing child ends in a
 * NullPointerException naming the id. The root ConstraintLayout is exposed twice, through getRoot
 * and through waypointItemWaypointContainer, because bind assigns the root itself to that field
 * instead of searching for it.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

// Generated bindings for Android view_waypoint_item.xml
public final class ViewWaypointItemBinding implements ViewBinding {

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as plain View, so bind accepts a view of any class under this id.
   */
  @NonNull
  public final View clickArea;

  @NonNull
  public final ImageView dragHandle;

  @NonNull
  public final ImageView imgIcon;

  /**
   * Barrier and Guideline are ConstraintLayout helper views used for positioning; bind looks them
   * up and checks them like the visible children, so removing either from the layout makes bind
   * throw.
   */
  @NonNull
  public final Barrier rightMarginBarrier;

  @NonNull
  public final Guideline rightMarginGuideline;

  @NonNull
  public final TextView txtDescription;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final ImageView waypointItemActiveWP;

  @NonNull
  public final ImageView waypointItemGasWarning;

  /**
   * The same object as rootView; bind fills it without a lookup.
   */
  @NonNull
  public final ConstraintLayout waypointItemWaypointContainer;

  private ViewWaypointItemBinding(@NonNull ConstraintLayout rootView, @NonNull View clickArea,
      @NonNull ImageView dragHandle, @NonNull ImageView imgIcon, @NonNull Barrier rightMarginBarrier,
      @NonNull Guideline rightMarginGuideline, @NonNull TextView txtDescription,
      @NonNull TextView txtName, @NonNull ImageView waypointItemActiveWP,
      @NonNull ImageView waypointItemGasWarning,
      @NonNull ConstraintLayout waypointItemWaypointContainer) {
    this.rootView = rootView;
    this.clickArea = clickArea;
    this.dragHandle = dragHandle;
    this.imgIcon = imgIcon;
    this.rightMarginBarrier = rightMarginBarrier;
    this.rightMarginGuideline = rightMarginGuideline;
    this.txtDescription = txtDescription;
    this.txtName = txtName;
    this.waypointItemActiveWP = waypointItemActiveWP;
    this.waypointItemGasWarning = waypointItemGasWarning;
    this.waypointItemWaypointContainer = waypointItemWaypointContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaypointItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: the root is not attached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaypointItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the item's own root is returned; a non-null parent only
    // supplies its LayoutParams.
    View root = inflater.inflate(R.layout.view_waypoint_item, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaypointItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The lookups run in this order and stop at the first null, leaving id set to that view's id
      // for the error below.
      id = R.id.clickArea;
      View clickArea = ViewBindings.findChildViewById(rootView, id);
      if (clickArea == null) {
        break missingId;
      }

      id = R.id.drag_handle;
      ImageView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.img_icon;
      ImageView imgIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgIcon == null) {
        break missingId;
      }

      id = R.id.right_margin_barrier;
      Barrier rightMarginBarrier = ViewBindings.findChildViewById(rootView, id);
      if (rightMarginBarrier == null) {
        break missingId;
      }

      id = R.id.right_margin_guideline;
      Guideline rightMarginGuideline = ViewBindings.findChildViewById(rootView, id);
      if (rightMarginGuideline == null) {
        break missingId;
      }

      id = R.id.txt_description;
      TextView txtDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtDescription == null) {
        break missingId;
      }

      id = R.id.txt_name;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.waypointItem_activeWP;
      ImageView waypointItemActiveWP = ViewBindings.findChildViewById(rootView, id);
      if (waypointItemActiveWP == null) {
        break missingId;
      }

      id = R.id.waypointItem_gasWarning;
      ImageView waypointItemGasWarning = ViewBindings.findChildViewById(rootView, id);
      if (waypointItemGasWarning == null) {
        break missingId;
      }

      // No lookup here: the root view is used directly, so this field and getRoot return the same
      // ConstraintLayout; a root of another class throws ClassCastException at this cast, after
      // all nine lookups have passed.
      ConstraintLayout waypointItemWaypointContainer = (ConstraintLayout) rootView;

      return new ViewWaypointItemBinding((ConstraintLayout) rootView, clickArea, dragHandle,
          imgIcon, rightMarginBarrier, rightMarginGuideline, txtDescription, txtName,
          waypointItemActiveWP, waypointItemGasWarning, waypointItemWaypointContainer);
    }
    // Reached only through a break; turns the failing id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
