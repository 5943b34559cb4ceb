/*
 * Binds the activity_waypoint layout to typed references for its pager, scroll view and tab strip,
 * all found below a RelativeLayout root. bind looks them up in that order and throws on the first
 * absent one, naming its id. The root is cast only when the instance is built.
 */
package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.views.PagerSlidingTabStrip;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.views.MyScrollView;
import com.caldevan.aviamap.views.MyViewPager;

public final class ActivityWaypointBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MyViewPager pager;

  @NonNull
  public final MyScrollView scrollView;

  @NonNull
  public final PagerSlidingTabStrip tabs;

  private ActivityWaypointBinding(@NonNull RelativeLayout rootView, @NonNull MyViewPager pager,
      @NonNull MyScrollView scrollView, @NonNull PagerSlidingTabStrip tabs) {
    this.rootView = rootView;
    this.pager = pager;
    this.scrollView = scrollView;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWaypointBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWaypointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but attaching separately means the returned view is the layout root rather
    // than parent, which bind needs; attaching requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_waypoint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWaypointBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the throw below can name whichever view failed first.
    int id;
    missingId: {
      id = R.id.pager;
      MyViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.scrollView;
      MyScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tabs;
      PagerSlidingTabStrip tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // The RelativeLayout cast happens after all three lookups; a root of another type throws
      // ClassCastException, not the missing-view error.
      return new ActivityWaypointBinding((RelativeLayout) rootView, pager, scrollView, tabs);
    }
    // Example: with pager found but scrollView absent, id stays at R.id.scrollView, tabs is never
    // looked up, and the message ends with the scrollView resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
