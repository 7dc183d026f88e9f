/*
 * Shows the details of one passcode, parsed from the JSON string passed under "code_data". It
 * fills in the alias title, device name, code, and start and end dates and times. The share,
 * details and confirm buttons route through a single onClick, which forwards the parsed object or
 * a confirm event to the host context's callback when the host implements it. The host can later
 * turn sharing on or off with enableShareButton.
 */
package tw.com.galmevel.view.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.util.PasscodeUtil;

public class PasscodeDetailFragment extends BaseDialogFragment implements View.OnClickListener {

    public interface PasscodeDetailDialogCallback {
        void onClickShareButton(JSONObject data);
        void onClickDetailsButton(JSONObject data);
        void onClickConfirmButton();
    }

    /**
     * Null when the host does not implement the interface, in which case every click is ignored.
     */
    public PasscodeDetailDialogCallback callback;
    /**
     * Assigned in onCreateView and passed unchanged to the share and details callbacks.
     */
    public JSONObject passcodeData;

    public ImageView shareButton;

    /**
     * Must be called only after onCreateView, because shareButton is assigned there. Disabling
     * also removes the listener, so a disabled button sends no share event.
     */
    public void enableShareButton(boolean enable) {
        shareButton.setEnabled(enable);

        if (enable) {
            shareButton.setOnClickListener(this);
        } else {
            shareButton.setOnClickListener(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PasscodeDetailDialogCallback) {
            callback = (PasscodeDetailDialogCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            // A single listener serves all three buttons, so the view id decides which callback
            // runs.
            int id = v.getId();
            if (id == R.id.passcode_info_confirm_button) {
                callback.onClickConfirmButton();
            } else if (id == R.id.passcode_info_detail_button) {
                callback.onClickDetailsButton(passcodeData);
            } else if (id == R.id.passcode_info_share) {
                callback.onClickShareButton(passcodeData);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_passcode_detail,container, false);

        try {
            String data = getArguments().getString("code_data");
            // If the string is not valid JSON, the JSONException is caught below and the view is
            // returned with none of its fields filled.
            passcodeData = new JSONObject(data);
            Timber.d("passcode detail: %s", passcodeData.toString());

            TextView titleView = view.findViewById(R.id.passcode_detail_title);
            titleView.setText(PasscodeUtil.getPasscodeAlias(getContext(), passcodeData.optJSONObject("data")));

            TextView deviceView = view.findViewById(R.id.device_info_name);
            deviceView.setText(passcodeData.optString("device_name"));

            TextView passcodeView = view.findViewById(R.id.passcode_info_passcode);
            // The code comes from the nested "data" object, which is the same object used for the
            // alias.
            passcodeView.setText(passcodeData.optJSONObject("data").optString("code"));

            passcodeView.setBackground(Utility.getCornerBackground(
                    getContext(),
                    getContext().getColor(R.color.light_blue),
                    4,
                    Color.WHITE
            ));

            shareButton = view.findViewById(R.id.passcode_info_share);
            // The listener is attached here by default; enableShareButton can later remove it or
            // attach it again.
            shareButton.setOnClickListener(this);

            // ------------------------------------------------------------
            // 1. Start time
            // ------------------------------------------------------------
            {
                // The time is stored as a numeric string. A missing key gives "", which makes
                // parseLong throw NumberFormatException; that is caught below, leaving the end
                // time and the detail and confirm listeners unset.
                long timestamp = Long.parseLong(passcodeData.optString("start_time"));
                TextView tv_date = view.findViewById(R.id.start_time_date);
                // One timestamp feeds two fields: the date as yyyy/MM/dd and a 24-hour HH:mm time.
                tv_date.setText(Utility.get_formatted_text(timestamp, "yyyy/MM/dd"));

                TextView tv_time = view.findViewById(R.id.start_time_time);
                tv_time.setText(Utility.get_formatted_text(timestamp, "HH:mm"));
            }
            // ------------------------------------------------------------
            // 2. End time
            // ------------------------------------------------------------
            {
                long timestamp = Long.parseLong(passcodeData.optString("end_time"));
                TextView tv_date = view.findViewById(R.id.end_time_date);
                tv_date.setText(Utility.get_formatted_text(timestamp, "yyyy/MM/dd"));

                TextView tv_time = view.findViewById(R.id.end_time_time);
                tv_time.setText(Utility.get_formatted_text(timestamp, "HH:mm"));
            }

            // These listeners are attached last, so any earlier parse failure leaves the detail
            // and confirm buttons without a click handler.
            view.findViewById(R.id.passcode_info_detail_button).setOnClickListener(this);
            view.findViewById(R.id.passcode_info_confirm_button).setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return view;
    }
}
