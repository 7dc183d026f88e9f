/*
 * Asks the user to confirm rebooting one device and, on OK, passes that device's id to the host's
 * DialogListener. onAttach keeps the host as the listener when it implements the interface.
 * onCreateDialog reads "device_id" and "device_name" from the arguments, puts the name into the
 * title, and wires OK and Cancel. With no listener, OK only closes the dialog.
 */
package tw.com.galmevel.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import tw.com.galmevel.view.R;

public class RebootDeviceDialogFragment extends BaseDialogFragment {

    public interface DialogListener {
        /**
         * Implemented by the host; it receives the id from the "device_id" argument.
         */
        public void do_reboot_device_task(String deviceId);
    }

    public DialogListener listener = null;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The listener stays null when the host does not implement the interface.
        if (context instanceof RebootDeviceDialogFragment.DialogListener) {
            this.listener = (RebootDeviceDialogFragment.DialogListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs an arguments bundle; the id is captured here for use in the OK handler.
        final String deviceId = this.getArguments().getString("device_id");
        final String name = this.getArguments().getString("device_name");

        AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        AlertDialogBuilder.setTitle(String.format(this.getString(R.string.RebootDevice), name));
        AlertDialogBuilder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is called before the dialog is cancelled.
                if (RebootDeviceDialogFragment.this.listener != null) {
                    RebootDeviceDialogFragment.this.listener.do_reboot_device_task(deviceId);
                }
                dialog.cancel();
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
