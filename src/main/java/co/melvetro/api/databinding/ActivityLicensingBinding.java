/*
 * Holds the views of the licensing activity layout: a ConstraintLayout root, a ViewPager2 and a
 * PagerSlidingTabStrip. Both inflate overloads inflate the layout, optionally add it to a parent,
 * and pass the root to bind. bind looks up each child by id and builds the binding only if every
 * one is found. Otherwise it throws a NullPointerException carrying the resource name of the first
 * missing id.
 */
package co.melvetro.api.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import co.melvetro.api.R;
import co.melvetro.views.PagerSlidingTabStrip;

public final class ActivityLicensingBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ViewPager2 pager;

    @NonNull
    public final PagerSlidingTabStrip tabstrip;

    private ActivityLicensingBinding(@NonNull ConstraintLayout rootView,
            @NonNull ViewPager2 pager, @NonNull PagerSlidingTabStrip tabstrip) {
        this.rootView = rootView;
        this.pager = pager;
        this.tabstrip = tabstrip;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLicensingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLicensingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater use the parent's layout params,
        // while attaching is left to attachToParent; attachToParent true with a null parent fails
        // at addView.
        View root = inflater.inflate(R.layout.activity_licensing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLicensingBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.pager;
            ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            id = R.id.tabstrip;
            PagerSlidingTabStrip tabstrip = ViewBindings.findChildViewById(rootView, id);
            if (tabstrip == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout, so a layout with another root type fails here
            // with a ClassCastException.
            return new ActivityLicensingBinding((ConstraintLayout) rootView, pager, tabstrip);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
