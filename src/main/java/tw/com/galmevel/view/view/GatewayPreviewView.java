/*
 * Shows a gateway header tile: the gateway's name inside a rounded light-grey container. setDevice
 * fills in the name, records whether the device is shared and attaches the handlers. A tap on the
 * name always asks clickListener to open the edit dialog; a long press does the same only for an
 * active device. The handlers read clickListener when the user taps, so
 * setOnClickGatewayPreviewListener must have been called before any tap.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.controller.OnLongClickDeviceListener;

public class GatewayPreviewView extends RelativeLayout {
    public Context context;

    public RelativeLayout container;
    public TextView nameTextView;
    public OnClickGatewayPreviewListener clickListener;

    /**
     * True only when the device's "type" is "share"; a missing type counts as not shared.
     */
    public boolean isShared;

    public GatewayPreviewView(Context context) {
        super(context);
        initView(context);
    }

    public GatewayPreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GatewayPreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Every constructor calls this, so the layout and view references exist before setDevice runs.
     */
    public final void initView(Context context) {
        this.context = context;
        int w = context.getResources().getDisplayMetrics().widthPixels;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_gateway_preview_view, this, true);

        container = (RelativeLayout) findViewById(R.id.gateway_preview_container);
        nameTextView = (TextView) findViewById(R.id.gateway_preview_name_text);
    }

    public void setDevice(final JSONObject device, ArrayList<JSONObject> children, boolean is_enable, boolean is_online) {
        isShared = device.optString("type", "").equals("share");

        try {
            nameTextView.setText(device.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If "id" is missing, the exception is thrown before either listener is attached. Each
            // listener gets its own parsed copy of the device, but they share the same children
            // list.
            nameTextView.setOnClickListener(new EditDeviceClickListener(device.getString("id"), new JSONObject(device.toString()), children));
            nameTextView.setOnLongClickListener(new OnLongClickGatewayListener(new JSONObject(device.toString()), children));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        container.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.lighter_grey), 24, Color.WHITE));
    }

    public void setOnClickGatewayPreviewListener(OnClickGatewayPreviewListener listener) {
        this.clickListener = listener;
    }

    public interface OnClickGatewayPreviewListener extends OnLongClickDeviceListener.OnClickDevicePreviewListener {
        void onClickGatewayPreview(String type);
    }

    public class EditDeviceClickListener implements OnClickListener {
        public String deviceId;
        public JSONObject device;
        public ArrayList<JSONObject> children;

        public EditDeviceClickListener(String deviceId, JSONObject device, ArrayList<JSONObject> children) {
            this.deviceId = deviceId;
            this.device = device;
            this.children = children;
        }

        @Override
        public void onClick(View view) {
            // Uses whatever listener is set when the tap happens.
            clickListener.show_edit_device_dialog(device, children);
        }
    }

    public class OnLongClickGatewayListener extends OnLongClickDeviceListener {
        public OnLongClickGatewayListener(JSONObject data, ArrayList<JSONObject> devices) {
            super(data, devices);
            // optString gives an empty string for a missing "active" value, so such a device
            // counts as inactive.
            device_active = data.optString("active");
        }

        @Override
        public boolean onLongClick(View v) {
            // An active device ("1", ignoring case) opens the edit dialog and consumes the long
            // press; any other value returns false, so the event is passed on unhandled.
            if (device_active != null && device_active.equalsIgnoreCase("1")) {
                clickListener.show_edit_device_dialog(device_data, children);
            } else return false;
            return true;
        }
    }
}
