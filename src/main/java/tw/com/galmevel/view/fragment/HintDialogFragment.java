/*
 * Shows a two-button alert whose message, button labels and tag come from the arguments bundle. A
 * click on either button reports the tag to the host context, but only if the host implements
 * HintDialogCallback.
 */
package tw.com.galmevel.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import tw.com.galmevel.view.R;

public class HintDialogFragment extends BaseDialogFragment {
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_YES = "yes";
    public static final String KEY_NO = "no";
    public static final  String KEY_TAG = "tag";

    /**
     * Remains null when the host context does not implement the interface, and button clicks then
     * do nothing.
     */
    public HintDialogCallback callback = null;

    public interface HintDialogCallback {
        void onClickCancelButton(String tag);

        void onClickPositiveButton(String tag);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof HintDialogCallback) {
            callback = (HintDialogCallback) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is created, because they are read here without a
        // null check.
        Bundle arguments = getArguments();

        // Missing keys fall back to an empty message, the Yes and No string resources, and
        // "unknown tag".
        String message = arguments.getString(KEY_MESSAGE, "");
        String yes = arguments.getString(KEY_YES, getString(R.string.Yes));
        String no = arguments.getString(KEY_NO, getString(R.string.No));
        // Final because both click listeners capture it.
        final String tag = arguments.getString(KEY_TAG, "unknown tag");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onClickPositiveButton(tag);
                        }
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onClickCancelButton(tag);
                        }
                    }
                })
                .setCancelable(true);

        return builder.create();
    }
}
