/*
 * Asks the user to confirm removing a device or camera and, on OK, passes the device type, id and
 * share flag to the host's DialogListener. onAttach keeps the host as the listener when it
 * implements the interface. onCreateDialog reads all values from the arguments bundle, picks the
 * camera or device title with the name formatted in, and wires OK and Cancel. Without a listener,
 * OK only dismisses the dialog.
 */
package tw.com.galmevel.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import tw.com.galmevel.view.R;

public class RemoveDeviceDialogFragment extends BaseDialogFragment {

    public interface DialogListener {
        /**
         * The share flag is passed on unchanged from the "share" argument.
         */
        public void do_delete_device_task(String device_type, String deviceId, boolean share);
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
        // Missing boolean keys read as false, so a bundle without "is_camera" gets the device
        // title.
        boolean isCamera = this.getArguments().getBoolean("is_camera");
        String name = this.getArguments().getString("device_name");
        String deviceId = this.getArguments().getString("device_id");
        String device_type = this.getArguments().getString("device_type");
        boolean share = this.getArguments().getBoolean("share");

        AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(this.getActivity());

        // Only the title text differs between cameras and other devices; the buttons and callback
        // are the same.
        if (isCamera) {
            AlertDialogBuilder.setTitle(String.format(this.getString(R.string.DeleteCamera), name));
        } else {
            AlertDialogBuilder.setTitle(String.format(this.getString(R.string.DeleteDevice), name));
        }

        AlertDialogBuilder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The arguments read above are captured by this handler, so the listener gets the
                // values from dialog creation time.
                if (RemoveDeviceDialogFragment.this.listener != null) {
                    RemoveDeviceDialogFragment.this.listener.do_delete_device_task(device_type, deviceId, share);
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
