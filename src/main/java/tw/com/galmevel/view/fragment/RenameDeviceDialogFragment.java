/*
 * Prompts for a new device name in a single-line text field and, on OK, passes the device id and
 * the entered text to the host's DialogListener. onAttach keeps the host as the listener when it
 * implements the interface. onCreateDialog reads "device_id" from the arguments and builds the
 * dialog around an EditText. Cancel only closes the dialog.
 */
package tw.com.galmevel.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;

import tw.com.galmevel.view.R;

public class RenameDeviceDialogFragment extends BaseDialogFragment {

    public interface DialogListener {
        /**
         * Receives the text exactly as typed; it may be empty, since nothing here checks it.
         */
        public void do_change_name_task(String deviceId, String newName);
    }

    public DialogListener listener = null;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        if (context instanceof DialogListener) {
            this.listener = (DialogListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String deviceId = this.getArguments().getString("device_id");

        AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        AlertDialogBuilder.setTitle(this.getString(R.string.InputDeviceName));

        // The field is created for each new dialog, so it starts empty.
        final EditText input = new EditText(this.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialogBuilder.setView(input);

        AlertDialogBuilder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is cancelled before the text is read; the text is taken from the
                // EditText reference held by this handler.
                dialog.cancel();
                // The text is read at the moment OK is pressed.
                String newName = input.getText().toString();
                if (RenameDeviceDialogFragment.this.listener != null) {
                    RenameDeviceDialogFragment.this.listener.do_change_name_task(deviceId, newName);
                }
            }
        });
        AlertDialogBuilder.setNegativeButton(this.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return AlertDialogBuilder.create();
    }
}
