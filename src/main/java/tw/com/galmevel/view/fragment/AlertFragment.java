/*
 * Builds an alert dialog from fields that the caller fills through chained setters before showing
 * it, and reports button taps to the host when the host implements AlertFragmentCallback. Each
 * report carries the dialog's name, the action string of the tapped button and the data string
 * from the arguments, so one host can tell several alerts and actions apart. The fields are
 * written to the saved state and read back in onCreateDialog, so a recreated dialog shows the same
 * text.
 */
package tw.com.galmevel.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog text, actions and name live in plain fields set before show(). Only KEY_DATA comes from
 * the arguments bundle; the other fields are kept across recreation through the saved state.
 */
public class AlertFragment extends DialogFragment {
    public static final String KEY_DATA = "data";
    public String message = "";
    public String title = "";
    public String positiveText = "";
    public String negativeText = "";
    public String positiveAction = "";
    public String negativeAction = "";
    /**
     * Default name reported to the callback when setName is never called.
     */
    public String name = "tag";
    /**
     * Filled in onAttach only when the host implements AlertFragmentCallback, and while it is null
     * a button tap just dismisses the dialog.
     */
    public AlertFragmentCallback callback = null;

    public interface AlertFragmentCallback {
        void onClickPositiveButton(String name, String action, String data);
        void onClickNegativeButton(String name, String action, String data);
    };

    /**
     * The empty public constructor lets the fragment framework recreate the dialog, and its
     * configuration then comes from the saved state.
     */
    public AlertFragment() {

    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof AlertFragmentCallback) {
            this.callback = (AlertFragmentCallback) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        // Missing arguments and a missing key both give an empty data string, never null.
        final String data = (bundle == null) ? "" : bundle.getString(KEY_DATA, "");
        // Restoring first means the builder below sees the values from before recreation instead
        // of the field defaults of a new instance.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("alert:message", message);
            title = savedInstanceState.getString("alert:title", title);
            positiveText = savedInstanceState.getString("alert:positiveText", positiveText);
            negativeText = savedInstanceState.getString("alert:negativeText", negativeText);
            positiveAction = savedInstanceState.getString("alert:positiveAction", positiveAction);
            negativeAction = savedInstanceState.getString("alert:negativeAction", negativeAction);
            name = savedInstanceState.getString("alert:name", name);
        }

        AlertDialog.Builder builder = new
                AlertDialog.Builder(getContext());

        builder.setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            // The name and action are read when the button is tapped, not when the
                            // dialog is built.
                            callback.onClickPositiveButton(getNameOf(AlertFragment.this), getPositiveAction(AlertFragment.this), data);
                        }
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onClickNegativeButton(getNameOf(AlertFragment.this), getNegativeAction(AlertFragment.this), data);
                        }
                    }
                });
        // With no negative text the dialog cannot be cancelled by back or by a touch outside it.
        if (this.negativeText.equals("")) {
            builder.setCancelable(false);
        }
        else {
            builder.setCancelable(true);
        }
        // An empty title leaves the dialog without a title.
        if (!this.title.equals("")) {
            builder.setTitle(this.title);
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("alert:message", message);
        outState.putString("alert:title", title);
        outState.putString("alert:positiveText", positiveText);
        outState.putString("alert:negativeText", negativeText);
        outState.putString("alert:positiveAction", positiveAction);
        outState.putString("alert:negativeAction", negativeAction);
        outState.putString("alert:name", name);
    }

    public AlertFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlertFragment setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    /**
     * Returns nothing, unlike the text setters, so it cannot be chained, and setNegativeAction is
     * the same.
     */
    public void setPositiveAction(String positiveAction) {
        this.positiveAction = positiveAction;
    }

    public String getName() {
        return this.name;
    }

    public AlertFragment setName(String name) {
        this.name = name;
        return this;
    }

    public AlertFragment setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public void setNegativeAction(String negativeAction) {
        this.negativeAction = negativeAction;
    }

    /**
     * Static readers that the click listeners use to fetch the current field values.
     */
    private static String getPositiveAction(AlertFragment self) {
        return self.positiveAction;
    }

    private static String getNegativeAction(AlertFragment self) {
        return self.negativeAction;
    }

    private static String getNameOf(AlertFragment self) {
        return self.name;
    }
}
