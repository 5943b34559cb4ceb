/*
 * Binds the licensing tab layout: a FrameLayout root with a ConstraintLayout container, two
 * TextViews and a LinearLayout product list. inflate builds the view tree and hands it to bind.
 * bind resolves the four children in declaration order and only then constructs the binding. The
 * binding keeps final references, so callers can reuse these fields instead of calling
 * findViewById again.
 */
package co.melvetro.api.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.api.R;

public final class TabLicensingBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ConstraintLayout licensingContainer;

    @NonNull
    public final TextView licensingInfo;

    @NonNull
    public final LinearLayout licensingProductList;

    @NonNull
    public final TextView licensingUseraccount;

    private TabLicensingBinding(@NonNull FrameLayout rootView,
            @NonNull ConstraintLayout licensingContainer, @NonNull TextView licensingInfo,
            @NonNull LinearLayout licensingProductList, @NonNull TextView licensingUseraccount) {
        this.rootView = rootView;
        this.licensingContainer = licensingContainer;
        this.licensingInfo = licensingInfo;
        this.licensingProductList = licensingProductList;
        this.licensingUseraccount = licensingUseraccount;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TabLicensingBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TabLicensingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.tab_licensing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TabLicensingBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id so a missing view can be reported by name.
        int id;
        // Each lookup sets id before searching, so breaking out of this block leaves id at the
        // first absent view. For example, if licensing_info is missing, licensing_product_list and
        // licensing_useraccount are never searched and the message names licensing_info.
        missingId: {
            id = R.id.licensing_container;
            ConstraintLayout licensingContainer = ViewBindings.findChildViewById(rootView, id);
            if (licensingContainer == null) {
                break missingId;
            }

            id = R.id.licensing_info;
            TextView licensingInfo = ViewBindings.findChildViewById(rootView, id);
            if (licensingInfo == null) {
                break missingId;
            }

            id = R.id.licensing_product_list;
            LinearLayout licensingProductList = ViewBindings.findChildViewById(rootView, id);
            if (licensingProductList == null) {
                break missingId;
            }

            id = R.id.licensing_useraccount;
            TextView licensingUseraccount = ViewBindings.findChildViewById(rootView, id);
            if (licensingUseraccount == null) {
                break missingId;
            }

            // Reached only when all four lookups succeed; the cast requires the layout root to be
            // a FrameLayout.
            return new TabLicensingBinding((FrameLayout) rootView, licensingContainer,
                    licensingInfo, licensingProductList, licensingUseraccount);
        }
        // getResourceName turns the numeric id into its package-qualified resource name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
