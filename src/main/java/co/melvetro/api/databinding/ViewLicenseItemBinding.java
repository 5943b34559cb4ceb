/*
 * Binds one license item layout: a MyCardView root holding a Barrier, a MaterialButton and four
 * TextViews for name, description, price and discount. inflate creates the card from
 * view_license_item, optionally attaches it, and passes it to bind. bind resolves the six children
 * by id one after another and returns a binding only when all exist. Otherwise it throws a
 * NullPointerException naming the first absent id.
 */
package co.melvetro.api.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.melvetro.api.R;
import co.melvetro.views.MyCardView;
import co.melvetro.views.material.MaterialButton;

public final class ViewLicenseItemBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, which returns the narrowed MyCardView type rather
     * than a plain View.
     */
    @NonNull
    private final MyCardView rootView;

    /**
     * The Barrier is a ConstraintLayout helper view, but it is still required here, so a layout
     * without it cannot be bound.
     */
    @NonNull
    public final Barrier barrier;

    @NonNull
    public final MaterialButton button;

    @NonNull
    public final TextView txtDescription;

    @NonNull
    public final TextView txtDiscount;

    @NonNull
    public final TextView txtName;

    @NonNull
    public final TextView txtPrice;

    private ViewLicenseItemBinding(@NonNull MyCardView rootView, @NonNull Barrier barrier,
            @NonNull MaterialButton button, @NonNull TextView txtDescription,
            @NonNull TextView txtDiscount, @NonNull TextView txtName, @NonNull TextView txtPrice) {
        this.rootView = rootView;
        this.barrier = barrier;
        this.button = button;
        this.txtDescription = txtDescription;
        this.txtDiscount = txtDiscount;
        this.txtName = txtName;
        this.txtPrice = txtPrice;
    }

    @Override
    @NonNull
    public MyCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewLicenseItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewLicenseItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is created detached; addView runs only when attachToParent is true, and then
        // parent must be non-null.
        View root = inflater.inflate(R.layout.view_license_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewLicenseItemBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id so a missing view can be reported by name.
        int id;
        // The labelled block lets every failed lookup jump to the shared error path with id still
        // holding that view's id. Lookups run in the order barrier, button, txtDescription,
        // txtDiscount, txtName, txtPrice, so the first missing view in that order is the one
        // reported.
        missingId: {
            id = R.id.barrier;
            Barrier barrier = ViewBindings.findChildViewById(rootView, id);
            if (barrier == null) {
                break missingId;
            }

            id = R.id.button;
            MaterialButton button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = R.id.txtDescription;
            TextView txtDescription = ViewBindings.findChildViewById(rootView, id);
            if (txtDescription == null) {
                break missingId;
            }

            id = R.id.txtDiscount;
            TextView txtDiscount = ViewBindings.findChildViewById(rootView, id);
            if (txtDiscount == null) {
                break missingId;
            }

            id = R.id.txtName;
            TextView txtName = ViewBindings.findChildViewById(rootView, id);
            if (txtName == null) {
                break missingId;
            }

            id = R.id.txtPrice;
            TextView txtPrice = ViewBindings.findChildViewById(rootView, id);
            if (txtPrice == null) {
                break missingId;
            }

            // The root must be a MyCardView, or this cast throws a ClassCastException.
            return new ViewLicenseItemBinding((MyCardView) rootView, barrier, button, txtDescription,
                    txtDiscount, txtName, txtPrice);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
