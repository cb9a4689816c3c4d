/*
 * Wraps the activity_main layout in typed, final references to its root LinearLayout and the 36
 * child views the code needs. Control runs from inflate, which builds the view tree, to bind,
 * which looks up each child by its R.id, to the private constructor, which stores them. bind can
 * also be called alone on a view tree built elsewhere. Either bind returns a binding with every
 * field set, or it throws and no binding is built, so holders of a binding can use any field
 * without null checks.
 */
package com.alrora.bridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrora.bridge.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated layout, returned by getRoot; bind casts the view it is given to
     * LinearLayout, so the layout's root must be that class.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnCloseSerial;

    @NonNull
    public final MaterialButton btnConnect;

    @NonNull
    public final MaterialButton btnCopyInvite;

    @NonNull
    public final MaterialButton btnDisconnect;

    @NonNull
    public final MaterialButton btnOpenInvite;

    @NonNull
    public final MaterialButton btnOpenSerial;

    @NonNull
    public final MaterialButton btnRegen;

    @NonNull
    public final MaterialButton btnScan;

    @NonNull
    public final MaterialButton btnSendPhoto;

    @NonNull
    public final MaterialButton btnSendText;

    @NonNull
    public final MaterialButton btnSendVideo;

    @NonNull
    public final EditText etLabel;

    @NonNull
    public final EditText etSendText;

    @NonNull
    public final Spinner spBaud;

    @NonNull
    public final Spinner spBrand;

    @NonNull
    public final Spinner spData;

    @NonNull
    public final Spinner spDevice;

    @NonNull
    public final Spinner spFlow;

    @NonNull
    public final Spinner spModel;

    @NonNull
    public final Spinner spParity;

    @NonNull
    public final Spinner spStop;

    @NonNull
    public final com.google.android.material.switchmaterial.SwitchMaterial swAuto;

    @NonNull
    public final com.google.android.material.switchmaterial.SwitchMaterial swConfirm;

    @NonNull
    public final com.google.android.material.switchmaterial.SwitchMaterial swDemo;

    @NonNull
    public final com.google.android.material.switchmaterial.SwitchMaterial swTrustCfg;

    @NonNull
    public final TextView tvAdapter;

    @NonNull
    public final TextView tvBrand;

    @NonNull
    public final TextView tvCloud;

    @NonNull
    public final TextView tvCode;

    @NonNull
    public final TextView tvCounters;

    @NonNull
    public final TextView tvIncoming;

    @NonNull
    public final TextView tvLog;

    @NonNull
    public final TextView tvProfNote;

    @NonNull
    public final TextView tvSendStat;

    @NonNull
    public final TextView tvSerial;

    @NonNull
    public final TextView tvVersion;

    /**
     * Private, so the only way to build a binding is through bind, which checks every view first.
     * The argument order here must match the call in bind exactly, since many arguments share a
     * type and a swap would still compile.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton btnCloseSerial, @NonNull MaterialButton btnConnect,
            @NonNull MaterialButton btnCopyInvite, @NonNull MaterialButton btnDisconnect,
            @NonNull MaterialButton btnOpenInvite, @NonNull MaterialButton btnOpenSerial,
            @NonNull MaterialButton btnRegen, @NonNull MaterialButton btnScan,
            @NonNull MaterialButton btnSendPhoto, @NonNull MaterialButton btnSendText,
            @NonNull MaterialButton btnSendVideo, @NonNull EditText etLabel,
            @NonNull EditText etSendText, @NonNull Spinner spBaud, @NonNull Spinner spBrand,
            @NonNull Spinner spData, @NonNull Spinner spDevice, @NonNull Spinner spFlow,
            @NonNull Spinner spModel, @NonNull Spinner spParity, @NonNull Spinner spStop,
            @NonNull com.google.android.material.switchmaterial.SwitchMaterial swAuto,
            @NonNull com.google.android.material.switchmaterial.SwitchMaterial swConfirm,
            @NonNull com.google.android.material.switchmaterial.SwitchMaterial swDemo,
            @NonNull com.google.android.material.switchmaterial.SwitchMaterial swTrustCfg,
            @NonNull TextView tvAdapter, @NonNull TextView tvBrand, @NonNull TextView tvCloud,
            @NonNull TextView tvCode, @NonNull TextView tvCounters, @NonNull TextView tvIncoming,
            @NonNull TextView tvLog, @NonNull TextView tvProfNote, @NonNull TextView tvSendStat,
            @NonNull TextView tvSerial, @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.btnCloseSerial = btnCloseSerial;
        this.btnConnect = btnConnect;
        this.btnCopyInvite = btnCopyInvite;
        this.btnDisconnect = btnDisconnect;
        this.btnOpenInvite = btnOpenInvite;
        this.btnOpenSerial = btnOpenSerial;
        this.btnRegen = btnRegen;
        this.btnScan = btnScan;
        this.btnSendPhoto = btnSendPhoto;
        this.btnSendText = btnSendText;
        this.btnSendVideo = btnSendVideo;
        this.etLabel = etLabel;
        this.etSendText = etSendText;
        this.spBaud = spBaud;
        this.spBrand = spBrand;
        this.spData = spData;
        this.spDevice = spDevice;
        this.spFlow = spFlow;
        this.spModel = spModel;
        this.spParity = spParity;
        this.spStop = spStop;
        this.swAuto = swAuto;
        this.swConfirm = swConfirm;
        this.swDemo = swDemo;
        this.swTrustCfg = swTrustCfg;
        this.tvAdapter = tvAdapter;
        this.tvBrand = tvBrand;
        this.tvCloud = tvCloud;
        this.tvCode = tvCode;
        this.tvCounters = tvCounters;
        this.tvIncoming = tvIncoming;
        this.tvLog = tvLog;
        this.tvProfNote = tvProfNote;
        this.tvSendStat = tvSendStat;
        this.tvSerial = tvSerial;
        this.tvVersion = tvVersion;
    }

    /**
     * Narrows ViewBinding's View return type to LinearLayout, so callers can use the root's layout
     * methods without a cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is returned
     * detached.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed to the inflater but attachToRoot is always false. The parent is
        // then used only to build layout params for the root, and the inflater returns the
        // inflated root rather than the parent, which is the view that bind needs.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaching is done here by hand, after inflation, only when the caller asks for it;
        // parent must then be non-null.
        if (attachToParent) {
            parent.addView(root);
        }
        // A missing view makes bind throw, so a layout that lacks one of the IDs fails at
        // inflation rather than on first use of the field.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Looks up every required view; the first missing one breaks out and is reported by its ID.
        int id;
        // The labeled block gives every failed lookup one exit. Each check either falls through to
        // the next lookup or breaks past the return to the error path, and only the return inside
        // the block leaves bind normally.
        missingId: {
            // id is assigned before each lookup, not after, so at a break it still holds the ID of
            // the view that was not found.
            id = R.id.btnCloseSerial;
            // findChildViewById searches under rootView and returns null when no view has the ID.
            // Its result type comes from the variable, so a view with this ID but of another class
            // fails here with ClassCastException instead of reaching the error path.
            MaterialButton btnCloseSerial = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseSerial == null) {
                break missingId;
            }

            id = R.id.btnConnect;
            MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.btnCopyInvite;
            MaterialButton btnCopyInvite = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyInvite == null) {
                break missingId;
            }

            id = R.id.btnDisconnect;
            MaterialButton btnDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (btnDisconnect == null) {
                break missingId;
            }

            id = R.id.btnOpenInvite;
            MaterialButton btnOpenInvite = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenInvite == null) {
                break missingId;
            }

            id = R.id.btnOpenSerial;
            MaterialButton btnOpenSerial = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenSerial == null) {
                break missingId;
            }

            id = R.id.btnRegen;
            MaterialButton btnRegen = ViewBindings.findChildViewById(rootView, id);
            if (btnRegen == null) {
                break missingId;
            }

            id = R.id.btnScan;
            MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
            if (btnScan == null) {
                break missingId;
            }

            id = R.id.btnSendPhoto;
            MaterialButton btnSendPhoto = ViewBindings.findChildViewById(rootView, id);
            if (btnSendPhoto == null) {
                break missingId;
            }

            id = R.id.btnSendText;
            MaterialButton btnSendText = ViewBindings.findChildViewById(rootView, id);
            if (btnSendText == null) {
                break missingId;
            }

            id = R.id.btnSendVideo;
            MaterialButton btnSendVideo = ViewBindings.findChildViewById(rootView, id);
            if (btnSendVideo == null) {
                break missingId;
            }

            id = R.id.etLabel;
            EditText etLabel = ViewBindings.findChildViewById(rootView, id);
            if (etLabel == null) {
                break missingId;
            }

            id = R.id.etSendText;
            EditText etSendText = ViewBindings.findChildViewById(rootView, id);
            if (etSendText == null) {
                break missingId;
            }

            id = R.id.spBaud;
            Spinner spBaud = ViewBindings.findChildViewById(rootView, id);
            if (spBaud == null) {
                break missingId;
            }

            id = R.id.spBrand;
            Spinner spBrand = ViewBindings.findChildViewById(rootView, id);
            if (spBrand == null) {
                break missingId;
            }

            id = R.id.spData;
            Spinner spData = ViewBindings.findChildViewById(rootView, id);
            if (spData == null) {
                break missingId;
            }

            id = R.id.spDevice;
            Spinner spDevice = ViewBindings.findChildViewById(rootView, id);
            if (spDevice == null) {
                break missingId;
            }

            id = R.id.spFlow;
            Spinner spFlow = ViewBindings.findChildViewById(rootView, id);
            if (spFlow == null) {
                break missingId;
            }

            id = R.id.spModel;
            Spinner spModel = ViewBindings.findChildViewById(rootView, id);
            if (spModel == null) {
                break missingId;
            }

            id = R.id.spParity;
            Spinner spParity = ViewBindings.findChildViewById(rootView, id);
            if (spParity == null) {
                break missingId;
            }

            id = R.id.spStop;
            Spinner spStop = ViewBindings.findChildViewById(rootView, id);
            if (spStop == null) {
                break missingId;
            }

            id = R.id.swAuto;
            com.google.android.material.switchmaterial.SwitchMaterial swAuto = ViewBindings.findChildViewById(rootView, id);
            if (swAuto == null) {
                break missingId;
            }

            id = R.id.swConfirm;
            com.google.android.material.switchmaterial.SwitchMaterial swConfirm = ViewBindings.findChildViewById(rootView, id);
            if (swConfirm == null) {
                break missingId;
            }

            id = R.id.swDemo;
            com.google.android.material.switchmaterial.SwitchMaterial swDemo = ViewBindings.findChildViewById(rootView, id);
            if (swDemo == null) {
                break missingId;
            }

            id = R.id.swTrustCfg;
            com.google.android.material.switchmaterial.SwitchMaterial swTrustCfg = ViewBindings.findChildViewById(rootView, id);
            if (swTrustCfg == null) {
                break missingId;
            }

            // Text views are found the same way. Only the declared type is checked at the
            // assignment, so a view of a TextView subclass with this ID still passes.
            id = R.id.tvAdapter;
            TextView tvAdapter = ViewBindings.findChildViewById(rootView, id);
            if (tvAdapter == null) {
                break missingId;
            }

            id = R.id.tvBrand;
            TextView tvBrand = ViewBindings.findChildViewById(rootView, id);
            if (tvBrand == null) {
                break missingId;
            }

            id = R.id.tvCloud;
            TextView tvCloud = ViewBindings.findChildViewById(rootView, id);
            if (tvCloud == null) {
                break missingId;
            }

            id = R.id.tvCode;
            TextView tvCode = ViewBindings.findChildViewById(rootView, id);
            if (tvCode == null) {
                break missingId;
            }

            id = R.id.tvCounters;
            TextView tvCounters = ViewBindings.findChildViewById(rootView, id);
            if (tvCounters == null) {
                break missingId;
            }

            id = R.id.tvIncoming;
            TextView tvIncoming = ViewBindings.findChildViewById(rootView, id);
            if (tvIncoming == null) {
                break missingId;
            }

            id = R.id.tvLog;
            TextView tvLog = ViewBindings.findChildViewById(rootView, id);
            if (tvLog == null) {
                break missingId;
            }

            id = R.id.tvProfNote;
            TextView tvProfNote = ViewBindings.findChildViewById(rootView, id);
            if (tvProfNote == null) {
                break missingId;
            }

            id = R.id.tvSendStat;
            TextView tvSendStat = ViewBindings.findChildViewById(rootView, id);
            if (tvSendStat == null) {
                break missingId;
            }

            id = R.id.tvSerial;
            TextView tvSerial = ViewBindings.findChildViewById(rootView, id);
            if (tvSerial == null) {
                break missingId;
            }

            // This is the last lookup; passing its check means all 36 references are non-null, so
            // the return below is reached only with a complete set.
            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            // Casting rootView to LinearLayout throws ClassCastException if the root of the bound
            // tree is another kind of view; that failure does not go through the missing-view
            // path.
            return new ActivityMainBinding((LinearLayout) rootView, btnCloseSerial, btnConnect,
                    btnCopyInvite, btnDisconnect, btnOpenInvite, btnOpenSerial, btnRegen,
                    btnScan, btnSendPhoto, btnSendText, btnSendVideo, etLabel, etSendText, spBaud,
                    spBrand, spData, spDevice, spFlow, spModel, spParity, spStop, swAuto, swConfirm,
                    swDemo, swTrustCfg, tvAdapter, tvBrand, tvCloud, tvCode, tvCounters, tvIncoming,
                    tvLog, tvProfNote, tvSendStat, tvSerial, tvVersion);
        }
        // Turns the numeric ID into its resource name, e.g. com.alrora.bridge:id/btnScan, so the
        // message names the view rather than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Reached only through a break, so bind never returns null. Callers get either a full
        // binding or this exception, whose message ends with the resource name found above.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
