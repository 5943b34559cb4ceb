/*
 * Typed holder for the views of the activity_edge_to_edge layout: a ConstraintLayout root and
 * seven required child views. inflate builds the view tree and hands it to bind. bind looks up
 * each child by id in a fixed order and fails with a NullPointerException naming the first id it
 * cannot find. After a successful bind, callers reach the views through the public final fields
 * and getRoot.
 */
package co.melvetro.ot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.ot.R;

public final class ActivityEdgeToEdgeBinding implements ViewBinding {
  /**
   * The inflated or bound layout root returned by getRoot; the other views are reached only
   * through the public fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout contentHolder;

  @NonNull
  public final View leftInset;

  @NonNull
  public final View navigationBarTint;

  @NonNull
  public final View rightInset;

  @NonNull
  public final View statusBarTint;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final View toolbarShadow;

  private ActivityEdgeToEdgeBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout contentHolder, @NonNull View leftInset,
      @NonNull View navigationBarTint, @NonNull View rightInset, @NonNull View statusBarTint,
      @NonNull Toolbar toolbar, @NonNull View toolbarShadow) {
    this.rootView = rootView;
    this.contentHolder = contentHolder;
    this.leftInset = leftInset;
    this.navigationBarTint = navigationBarTint;
    this.rightInset = rightInset;
    this.statusBarTint = statusBarTint;
    this.toolbar = toolbar;
    this.toolbarShadow = toolbarShadow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEdgeToEdgeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching; the caller must place getRoot into a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEdgeToEdgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets it supply layout params for the root, while false defers attaching; when
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_edge_to_edge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEdgeToEdgeBinding bind(@NonNull View rootView) {
    // Holds the id being looked up so the code after the labeled block can name the view that was
    // missing.
    int id;
    // Any failed lookup breaks out of this block; only a complete set of views reaches the return.
    missingId: {
      id = R.id.contentHolder;
      FrameLayout contentHolder = ViewBindings.findChildViewById(rootView, id);
      if (contentHolder == null) {
        break missingId;
      }

      id = R.id.leftInset;
      View leftInset = ViewBindings.findChildViewById(rootView, id);
      if (leftInset == null) {
        break missingId;
      }

      id = R.id.navigationBarTint;
      View navigationBarTint = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarTint == null) {
        break missingId;
      }

      id = R.id.rightInset;
      View rightInset = ViewBindings.findChildViewById(rootView, id);
      if (rightInset == null) {
        break missingId;
      }

      id = R.id.statusBarTint;
      View statusBarTint = ViewBindings.findChildViewById(rootView, id);
      if (statusBarTint == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarShadow;
      View toolbarShadow = ViewBindings.findChildViewById(rootView, id);
      if (toolbarShadow == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout.
      return new ActivityEdgeToEdgeBinding((ConstraintLayout) rootView, contentHolder, leftInset,
          navigationBarTint, rightInset, statusBarTint, toolbar, toolbarShadow);
    }
    // Turns the numeric id of the failed lookup into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
