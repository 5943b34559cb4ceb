package com.caldevan.aviamap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldevan.aviamap.R;

/**
 * BINDING CLASS FOR dialog_route_folder.xml
 *
 * This class acts as the "bridge" between your XML layout and your Java code.
 */
public final class DialogRouteFolderBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView; // The top-level View of this XML file
    @NonNull
    public final EditText txtName;   // The EditText user can type the folder name in.

    private DialogRouteFolderBinding(@NonNull LinearLayout rootView,
                                     @NonNull EditText txtName) {
        this.rootView = rootView;
        this.txtName = txtName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogRouteFolderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogRouteFolderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToParent false so the binding decides when to add the view.
        // If attachToParent is true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.dialog_route_folder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogRouteFolderBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // The labeled block lets every missing view fall through to one shared error path instead
        // of repeating the throw.
        missingId: {
            id = R.id.txt_Name;
            EditText txtName = ViewBindings.findChildViewById(rootView, id);
            if (txtName == null) {
                break missingId;
            }

            // Casting assumes the layout root is a LinearLayout; any other root type throws
            // ClassCastException here.
            return new DialogRouteFolderBinding((LinearLayout) rootView, txtName);
        }
        // Reports the resource name of the missing view, not its numeric id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
