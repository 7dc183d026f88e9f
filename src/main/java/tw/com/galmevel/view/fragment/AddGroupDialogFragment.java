/*
 * Shows a dialog that asks for a group name and, on OK, creates the group on the server from a
 * worker thread. When the host implements OnClickAddGroupListener, it is told before the request
 * through preAddGroup and after it through postAddGroup, whether the request succeeds or throws. A
 * successful post also refreshes the group list through doUpdateDeviceListThread.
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
import androidx.annotation.Nullable;

import tw.com.galmevel.view.HttpClient;
import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.doUpdateDeviceListThread;

public class AddGroupDialogFragment extends BaseDialogFragment {
    public interface OnClickAddGroupListener {
        void preAddGroup();
        void postAddGroup();
    }

    /**
     * Set in onAttach only when the host implements the interface, and otherwise it stays null.
     */
    public OnClickAddGroupListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof OnClickAddGroupListener) {
            listener = (OnClickAddGroupListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.InputGroupName));
        final EditText editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The HTTP call runs on a new thread because Android forbids network access on the
                // main thread, so both listener calls also arrive off the UI thread.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String input_value = editText.getText().toString();
                        // An empty name returns before preAddGroup, so the host gets neither
                        // callback.
                        if (input_value.length() <= 0) {
                            return;
                        }
                        listener.preAddGroup();
                        String url = GalmevelAPI.get_restful_api_url("groups");
                        try {
                            // Posts name=<input>, cameras as an empty JSON array and method_type
                            // POST, with the timeouts 5000 and 10000 passed through to HttpClient.
                            String s = (String) HttpClient.HTTPPost(url,
                                    new String[] {"name", "cameras", "method_type"},
                                    new String[] {input_value, "[]", "POST"},
                                    5000,
                                    10000,
                                    new String());
                            doUpdateDeviceListThread.request_group_list();
                            listener.postAddGroup();
                        } catch (Exception e) {
                            listener.postAddGroup();
                        }
                    }
                };
                new Thread(runnable).start();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        return builder.create();
    }
}
