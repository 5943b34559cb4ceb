/*
 * Binds the view_route_general_info layout, a ConstraintLayout, to typed fields for two Barrier
 * helpers, an edit ImageView and seven value TextViews, each paired with a Head TextView.
 * Instances are built only through bind, which is called directly or from either inflate method;
 * bind searches for the seventeen children in declaration order and throws on the first one it
 * cannot find. The value views are named bottom, left 1 to 3 and right 1 to 3, and every field of
 * a built instance is non-null.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

public final class ViewRouteGeneralInfoBinding implements ViewBinding {
  /**
   * The same object that bind received, exposed as ConstraintLayout through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barriers are looked up and required like ordinary views, so removing one from the layout makes
   * bind throw even though a barrier draws nothing.
   */
  @NonNull
  public final Barrier barrierGeneralInfo;

  @NonNull
  public final Barrier barrierRightColumn;

  /**
   * The only ImageView in this binding; its id is R.id.img_edit, a lowercase spelling that bind
   * must keep in step with the layout.
   */
  @NonNull
  public final ImageView imgEdit;

  /**
   * Each value view has a Head partner with the same stem, here R.id.txt_Bottom and
   * R.id.txt_BottomHead; both are required, so dropping either one of a pair breaks bind.
   */
  @NonNull
  public final TextView txtBottom;

  @NonNull
  public final TextView txtBottomHead;

  @NonNull
  public final TextView txtLeft1;

  @NonNull
  public final TextView txtLeft1Head;

  @NonNull
  public final TextView txtLeft2;

  @NonNull
  public final TextView txtLeft2Head;

  @NonNull
  public final TextView txtLeft3;

  @NonNull
  public final TextView txtLeft3Head;

  @NonNull
  public final TextView txtRight1;

  @NonNull
  public final TextView txtRight1Head;

  @NonNull
  public final TextView txtRight2;

  @NonNull
  public final TextView txtRight2Head;

  @NonNull
  public final TextView txtRight3;

  @NonNull
  public final TextView txtRight3Head;

  /**
   * Private, so callers cannot skip the lookups in bind that guarantee every argument is non-null.
   */
  private ViewRouteGeneralInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierGeneralInfo, @NonNull Barrier barrierRightColumn,
      @NonNull ImageView imgEdit, @NonNull TextView txtBottom, @NonNull TextView txtBottomHead,
      @NonNull TextView txtLeft1, @NonNull TextView txtLeft1Head, @NonNull TextView txtLeft2,
      @NonNull TextView txtLeft2Head, @NonNull TextView txtLeft3, @NonNull TextView txtLeft3Head,
      @NonNull TextView txtRight1, @NonNull TextView txtRight1Head, @NonNull TextView txtRight2,
      @NonNull TextView txtRight2Head, @NonNull TextView txtRight3, @NonNull TextView txtRight3Head) {
    this.rootView = rootView;
    this.barrierGeneralInfo = barrierGeneralInfo;
    this.barrierRightColumn = barrierRightColumn;
    this.imgEdit = imgEdit;
    this.txtBottom = txtBottom;
    this.txtBottomHead = txtBottomHead;
    this.txtLeft1 = txtLeft1;
    this.txtLeft1Head = txtLeft1Head;
    this.txtLeft2 = txtLeft2;
    this.txtLeft2Head = txtLeft2Head;
    this.txtLeft3 = txtLeft3;
    this.txtLeft3Head = txtLeft3Head;
    this.txtRight1 = txtRight1;
    this.txtRight1Head = txtRight1Head;
    this.txtRight2 = txtRight2;
    this.txtRight2Head = txtRight2Head;
    this.txtRight3 = txtRight3;
    this.txtRight3Head = txtRight3Head;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRouteGeneralInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: with no parent, the root carries no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRouteGeneralInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView limits parent to supplying layout
    // parameters; a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.view_route_general_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRouteGeneralInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id assignment comes before its lookup, so after a break id identifies the failing view,
    // and the search order decides which id is reported when several are missing. With
    // R.id.img_edit and R.id.txt_Right3Head both absent, img_edit comes third in the order and is
    // the one named.
    missingId: {
      id = R.id.barrier_generalInfo;
      Barrier barrierGeneralInfo = ViewBindings.findChildViewById(rootView, id);
      if (barrierGeneralInfo == null) {
        break missingId;
      }

      id = R.id.barrier_rightColumn;
      Barrier barrierRightColumn = ViewBindings.findChildViewById(rootView, id);
      if (barrierRightColumn == null) {
        break missingId;
      }

      id = R.id.img_edit;
      ImageView imgEdit = ViewBindings.findChildViewById(rootView, id);
      if (imgEdit == null) {
        break missingId;
      }

      id = R.id.txt_Bottom;
      TextView txtBottom = ViewBindings.findChildViewById(rootView, id);
      if (txtBottom == null) {
        break missingId;
      }

      id = R.id.txt_BottomHead;
      TextView txtBottomHead = ViewBindings.findChildViewById(rootView, id);
      if (txtBottomHead == null) {
        break missingId;
      }

      id = R.id.txt_Left1;
      TextView txtLeft1 = ViewBindings.findChildViewById(rootView, id);
      if (txtLeft1 == null) {
        break missingId;
      }

      id = R.id.txt_Left1Head;
      TextView txtLeft1Head = ViewBindings.findChildViewById(rootView, id);
      if (txtLeft1Head == null) {
        break missingId;
      }

      id = R.id.txt_Left2;
      TextView txtLeft2 = ViewBindings.findChildViewById(rootView, id);
      if (txtLeft2 == null) {
        break missingId;
      }

      id = R.id.txt_Left2Head;
      TextView txtLeft2Head = ViewBindings.findChildViewById(rootView, id);
      if (txtLeft2Head == null) {
        break missingId;
      }

      id = R.id.txt_Left3;
      TextView txtLeft3 = ViewBindings.findChildViewById(rootView, id);
      if (txtLeft3 == null) {
        break missingId;
      }

      id = R.id.txt_Left3Head;
      TextView txtLeft3Head = ViewBindings.findChildViewById(rootView, id);
      if (txtLeft3Head == null) {
        break missingId;
      }

      id = R.id.txt_Right1;
      TextView txtRight1 = ViewBindings.findChildViewById(rootView, id);
      if (txtRight1 == null) {
        break missingId;
      }

      id = R.id.txt_Right1Head;
      TextView txtRight1Head = ViewBindings.findChildViewById(rootView, id);
      if (txtRight1Head == null) {
        break missingId;
      }

      id = R.id.txt_Right2;
      TextView txtRight2 = ViewBindings.findChildViewById(rootView, id);
      if (txtRight2 == null) {
        break missingId;
      }

      id = R.id.txt_Right2Head;
      TextView txtRight2Head = ViewBindings.findChildViewById(rootView, id);
      if (txtRight2Head == null) {
        break missingId;
      }

      id = R.id.txt_Right3;
      TextView txtRight3 = ViewBindings.findChildViewById(rootView, id);
      if (txtRight3 == null) {
        break missingId;
      }

      id = R.id.txt_Right3Head;
      TextView txtRight3Head = ViewBindings.findChildViewById(rootView, id);
      if (txtRight3Head == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only once all seventeen lookups have passed, so a wrong
      // root type shows up as ClassCastException, not as a missing-view message.
      return new ViewRouteGeneralInfoBinding((ConstraintLayout) rootView, barrierGeneralInfo,
          barrierRightColumn, imgEdit, txtBottom, txtBottomHead, txtLeft1, txtLeft1Head, txtLeft2,
          txtLeft2Head, txtLeft3, txtLeft3Head, txtRight1, txtRight1Head, txtRight2, txtRight2Head,
          txtRight3, txtRight3Head);
    }
    // getResourceName turns the failing id into its package:type/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
