/*
 * Typed holder for the activity_template_width_limited layout, whose root is a SwipeRefreshLayout
 * wrapping a CardView, a FrameLayout for content and two Space views. bind resolves the four
 * children by id and fails with a NullPointerException naming the first missing id. The swipe
 * refresh view is the root itself and needs no lookup. inflate builds the tree and passes its root
 * to bind.
 */
package co.melvetro.ot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.ot.R;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ActivityTemplateWidthLimitedBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final CardView ViewsActivityTemplateMainLayout;

  /**
   * Points at the root view; it is set from the cast in bind, not from an id lookup.
   */
  @NonNull
  public final SwipeRefreshLayout ViewsActivityTemplateSwipeRefresh;

  @NonNull
  public final FrameLayout cardContentHolder;

  @NonNull
  public final Space navigationBarSpacer;

  @NonNull
  public final Space navigationBarSpacerContent;

  private ActivityTemplateWidthLimitedBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull CardView ViewsActivityTemplateMainLayout,
      @NonNull SwipeRefreshLayout ViewsActivityTemplateSwipeRefresh,
      @NonNull FrameLayout cardContentHolder, @NonNull Space navigationBarSpacer,
      @NonNull Space navigationBarSpacerContent) {
    this.rootView = rootView;
    this.ViewsActivityTemplateMainLayout = ViewsActivityTemplateMainLayout;
    this.ViewsActivityTemplateSwipeRefresh = ViewsActivityTemplateSwipeRefresh;
    this.cardContentHolder = cardContentHolder;
    this.navigationBarSpacer = navigationBarSpacer;
    this.navigationBarSpacerContent = navigationBarSpacerContent;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTemplateWidthLimitedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller places getRoot into its hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTemplateWidthLimitedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_template_width_limited, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTemplateWidthLimitedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in field order, and the first missing view decides which id appears in the
      // exception.
      id = R.id.Views_activity_template_mainLayout;
      CardView ViewsActivityTemplateMainLayout = ViewBindings.findChildViewById(rootView, id);
      if (ViewsActivityTemplateMainLayout == null) {
        break missingId;
      }

      // This is a cast of the root, not a search, so it can never be missing and leaves id
      // unchanged; a root of another type throws ClassCastException here.
      SwipeRefreshLayout ViewsActivityTemplateSwipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.cardContentHolder;
      FrameLayout cardContentHolder = ViewBindings.findChildViewById(rootView, id);
      if (cardContentHolder == null) {
        break missingId;
      }

      id = R.id.navigationBarSpacer;
      Space navigationBarSpacer = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarSpacer == null) {
        break missingId;
      }

      id = R.id.navigationBarSpacerContent;
      Space navigationBarSpacerContent = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarSpacerContent == null) {
        break missingId;
      }

      return new ActivityTemplateWidthLimitedBinding((SwipeRefreshLayout) rootView,
          ViewsActivityTemplateMainLayout, ViewsActivityTemplateSwipeRefresh, cardContentHolder,
          navigationBarSpacer, navigationBarSpacerContent);
    }
    // getResourceName turns the last id tried into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
