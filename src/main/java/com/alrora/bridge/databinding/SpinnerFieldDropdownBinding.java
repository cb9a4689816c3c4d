/*
 * Binds the spinner_field_dropdown layout, whose root view is itself a TextView, so getRoot and
 * text1 return the same object. inflate builds the view and passes it to bind, which checks it,
 * casts it and calls the private constructor.
 */
package com.alrora.bridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alrora.bridge.R;

public final class SpinnerFieldDropdownBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView text1;

    private SpinnerFieldDropdownBinding(@NonNull TextView rootView, @NonNull TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static SpinnerFieldDropdownBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SpinnerFieldDropdownBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.spinner_field_dropdown, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SpinnerFieldDropdownBinding bind(@NonNull View rootView) {
        // Rejects a null view with the argument name as the message, because the @NonNull mark
        // alone does not stop a null at run time.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // There is no child lookup here: text1 is the root itself, so a root that is not a
        // TextView fails at this cast with ClassCastException.
        TextView text1 = (TextView) rootView;

        return new SpinnerFieldDropdownBinding((TextView) rootView, text1);
    }
}
