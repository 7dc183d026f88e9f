/*
 * Shows one sensor as a card in a two-column grid. inflateLayout pulls the card's child views from
 * a layout resource, and setSensor then sizes the card from the screen width, fills name,
 * background colour, status text, switch toggle and alert badge from the sensor JSON, and restores
 * a cached preview image. The update methods each copy one base-class field (status text, alert
 * flag, as-of text, image, updating flag, switch value) into the matching child view. Taps on the
 * card report the sensor to the listener, taps on the toggle call update_sensor_status, and a long
 * press goes to an OnLongClickSensorListener.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.PersistentCache;
import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;

public class DefaultSensorPreviewView extends SensorPreviewView {
    public RelativeLayout sensorPreviewLayout;
    public RelativeLayout sensorPreviewContainer;
    public ImageView sensorPreviewIcon;
    public TextView statusText;
    public RelativeLayout bottomContainer;
    public ProgressBar progressBar;
    public TextView asOfText;
    public TextView nameText;
    public ImageView toggleView;
    public DefaultSensorPreviewView(Context context) {
        super(context);
    }

    public DefaultSensorPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultSensorPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void handleIsOnline(boolean isOnline) {

    }

    @Override
    public void inflateLayout() {
        // Inflating with attachToRoot true makes the layout's views children of this card, so the
        // findViewById calls below find them; setSensor and the update methods read these fields,
        // so this must run before them.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_sensor_preview_view, this, true);

        sensorPreviewLayout = (RelativeLayout) findViewById(R.id.sensor_preview_layout);
        sensorPreviewContainer = (RelativeLayout) findViewById(R.id.sensor_preview_container);
        sensorPreviewIcon = (ImageView) findViewById(R.id.sensor_preview_icon);
        statusText = (TextView) findViewById(R.id.sensor_preview_status_text);
        bottomContainer = (RelativeLayout) findViewById(R.id.sensor_preview_bottom_container);
        progressBar = (ProgressBar) findViewById(R.id.sensor_preview_progressbar);
        asOfText = (TextView) findViewById(R.id.sensor_preview_as_of);
        nameText = (TextView) findViewById(R.id.sensor_preview_name);
        toggleView = (ImageView) findViewById(R.id.sensor_preview_toggle);

        sensorPreviewLayout.setBackground(Utility.getCornerBackground(getContext(), Color.WHITE, 8, Color.WHITE, new boolean[]{true, true, true, true}));
    }

    @Override
    public void init(Context mcontext) {super.init(mcontext);}

    @Override
    public void setPreviewBackgroundColor(int color) {
        // Uses a 4 radius and the reverse corner flags of those passed for bottomContainer's
        // background.
        sensorPreviewContainer.setBackground(Utility.getCornerBackground(getContext(), color, 4, Color.WHITE, new boolean[]{true, true, false, false}));
    }

    @Override
    public void setSensor(JSONObject _sensor_info, String _sensor_id, boolean _show_toggle, int _position) {
        super.setSensor(_sensor_info, _sensor_id, _show_toggle, _position);
        initParams(_sensor_info, _sensor_id, _show_toggle);

        int windowwidth = this.context.getResources().getDisplayMetrics().widthPixels;
        Utility.GetDP(this.context, 0);
        int marginH = 0;

        // Each card is half the window width, and with marginH and marginV at zero the cell is
        // square, because layHeight adds back the imageHeight and bottomHeight that rowimageheight
        // subtracts. For a 1080-pixel window layWidth is 540; if the 48 and 24 conversions return
        // 144 and 72, rowimageheight is 324, imageContainerHeight 396 and layHeight 540.
        int layWidth = (windowwidth-marginH*0)/2;
        int bottomHeight = Utility.GetDP(this.context, 48);
        int imageHeight = Utility.GetDP(this.context, 24);
        int marginV = 0;
        int rowimageheight = layWidth - imageHeight - bottomHeight;
        int imageContainerHeight = rowimageheight + imageHeight;
        int layHeight = imageContainerHeight + bottomHeight + marginV;


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(layWidth, layHeight);
        // Odd positions sit in the right column, next to the previous item.
        if(_position%2 == 1){
            // It shares a row with the previous even item, so the left margin shifts it by one
            // cell width and no top margin is needed.
            layoutParams.setMargins(marginH+layWidth, 0, 0, 0);
        }else{
            // Even positions start a row at the left edge.
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
        }
        setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams topParams = (LayoutParams) sensorPreviewContainer.getLayoutParams();
        topParams.height = imageContainerHeight;
        sensorPreviewContainer.setLayoutParams(topParams);

        RelativeLayout.LayoutParams iconParams = (LayoutParams) sensorPreviewIcon.getLayoutParams();
        // The icon takes the left half of the image area; statusText, given the same width and a
        // left margin of half the card, takes the right half.
        iconParams.width = layWidth/2;
        iconParams.height = rowimageheight;
        sensorPreviewIcon.setLayoutParams(iconParams);
        sensorPreviewIcon.setAdjustViewBounds(true);

        RelativeLayout.LayoutParams statusParams = (LayoutParams) statusText.getLayoutParams();
        statusParams.width = layWidth/2;
        statusParams.setMargins(layWidth/2, 0, 0, 0);
        statusText.setLayoutParams(statusParams);

        RelativeLayout.LayoutParams bottomParams = (LayoutParams) bottomContainer.getLayoutParams();
        // Only the bottom strip's height is set here; its width comes from the inflated layout.
        bottomParams.height = bottomHeight;
        bottomContainer.setLayoutParams(bottomParams);
        bottomContainer.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.white), 8, Color.WHITE, new boolean[]{false, false, true, true}));

        try {
            // If name is missing the JSONException is only logged and nameText keeps its previous
            // text.
            sensor_name = _sensor_info.getString("name");
            setSensorName(sensor_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // If params or its background_color is missing, the rest of this block is skipped; a
            // missing params object leaves sensor_params as an empty object.
            sensor_params = _sensor_info.optJSONObject("params");
            if (sensor_params == null) {
                sensor_params = new JSONObject();
            }
            JSONObject background_color = sensor_params.getJSONObject("background_color");
            // Alpha is given as a percentage.
            int _color = Color.argb( (int)( background_color.getInt("a")*2.55 ), background_color.getInt("r"), background_color.getInt("g"), background_color.getInt("b"));
            // For a = 50 the alpha is (int)127.5 = 127, and a = 100 gives 255; r, g and b are used
            // as given.
            preview_background_color = _color;
            setPreviewBackgroundColor(preview_background_color);
            // value_control is read only after a background colour parsed, so a sensor without
            // background_color gets no status text from here.
            if(sensor_params.has("value_control")){
                sensor_status_text = sensor_params.getJSONObject("value_control").getString("value");
                statusText.setText(sensor_status_text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // sensor_params cannot be null here, because a missing params object was replaced with an
        // empty one above.
        if(sensor_params.has("switch_control")){
            JSONObject swtch = null;
            try{
                swtch = sensor_params.getJSONObject("switch_control");
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                // switch_value is stored before the permission check, so it is kept even when the
                // toggle is not wired up; a null swtch or a share_permission shorter than three
                // characters also lands in the catch below.
                switch_value = swtch.getString("raw");

                // The toggle is only usable when the third permission flag is set.
                String share_permission = _sensor_info.getString("share_permission");
                if(share_permission.charAt(2)=='1'){
                    toggleView.setOnClickListener(v -> onToggleClick(v));
                }else{
                    // Throwing here skips setting show_toggle and updateToggleVisibility, so the
                    // toggle keeps whatever visibility it already had and gets no click handler.
                    throw new Exception();
                }
                this.show_toggle = _show_toggle;
                updateToggleVisibility();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        RelativeLayout.LayoutParams imageparams = new LayoutParams(Utility.GetDP(context, 30), Utility.GetDP(context, 30));
        imageparams.addRule(ALIGN_PARENT_TOP);
        imageparams.addRule(ALIGN_PARENT_RIGHT);
        imageparams.rightMargin = Utility.GetDP(getContext(), 4);
        imageparams.topMargin = Utility.GetDP(getContext(), 4);

        // The alert badge is created here rather than in the layout, pinned 4 units from the
        // container's top-right corner and hidden until alert_control says otherwise;
        // updateAlertStatus checks for null because the badge exists only after setSensor.
        this.imageView = new ImageView(context);
        this.imageView.setLayoutParams(imageparams);
        sensorPreviewContainer.addView(this.imageView);
        this.imageView.setImageResource(R.drawable.icon_group_alart);
        this.imageView.setVisibility(View.GONE);
        this.imageView.bringToFront();
        JSONObject alert = null;
        if(sensor_params.has("alert_control")){
            try {
                try{
                    alert = sensor_params.getJSONObject("alert_control");
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Only a value of "1", ignoring case, shows the badge; if alert_control cannot be
                // read, alert stays null and the resulting exception is logged, leaving the badge
                // hidden.
                if(alert.getString("value").equalsIgnoreCase("1")){
                    imageView.setVisibility(View.VISIBLE);
                }else{
                    imageView.setVisibility(View.GONE);
                }
                // With the badge not clickable, taps on it are left to the card.
                imageView.setClickable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        has_image_cache = false;
        try {
            // The cache key is the sensor's id plus "_image"; has_image_cache becomes true only
            // when a non-null bitmap is found, and a missing id or an entry of another type is
            // logged and leaves it false.
            Pair<Bitmap, Integer> cache = (Pair<Bitmap, Integer>) PersistentCache.getCache(_sensor_info.getString("id")+"_image");
            if(cache!=null){
                Bitmap bitmap = (Bitmap) cache.first;
                Integer image_id = (Integer)cache.second;
                if(bitmap!=null){
                    this.sensorPreviewIcon.setImageBitmap(bitmap);
                    sensorPreviewIcon.postInvalidate();
                    has_image_cache = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            setOnClickListener(v -> notifyPreviewClick(_sensor_info, _sensor_id, _show_toggle, v));
            // The long-click listener gets a separate JSONObject parsed from the sensor's string
            // form, so later changes to _sensor_info do not reach it.
            setOnLongClickListener(new OnLongClickSensorListener(new JSONObject(_sensor_info.toString()), new ArrayList<>()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A freshly bound card starts with the progress bar hidden.
        is_updating = false;
        updateSpinner();
    }

    private void onToggleClick(View v){
        update_sensor_status();
    }

    private void notifyPreviewClick(JSONObject _sensor_info, String _sensor_id, boolean _show_toggle, View v){
        // Besides the bound arguments, this passes device_id, model_id, modes, sensor_params and
        // use_native as they are at click time, not as they were when setSensor ran.
        listener.onClickSensorPreview(_sensor_info, device_id, model_id, sensor_name, _sensor_id, _show_toggle, modes, sensor_params, use_native);
    }

    @Override
    public void setSensorName(String _sensor_name) {
        this.nameText.setText(_sensor_name);
    }
    @Override
    public void setSensorStatusText(String _sensor_status) {
        this.statusText.setText(_sensor_status);
    }
    @Override
    public void updateAlertStatus() {
        if(imageView==null){
            return;
        }
        imageView.setVisibility(alert_status ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateAsofText() {
        this.asOfText.setText(as_of_text);
    }

    @Override
    public void updateIndicator() {
    }

    @Override
    public void updateSensorImage() {
        sensorPreviewIcon.setImageBitmap(sensor_image);
    }

    @Override
    public void updateSpinner() {
        if(is_updating){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void updateToggleStatus() {
        // Only a leading "1" shows the on image, so "10" is on while "", "01" or "on" all show
        // off.
        if (this.switch_value.startsWith("0")) {
            toggleView.setImageResource(R.drawable.sensor_switch_off);
        } else if (this.switch_value.startsWith("1")) {
            toggleView.setImageResource(R.drawable.sensor_switch_on);
        } else {
            toggleView.setImageResource(R.drawable.sensor_switch_off);
        }
    }

    @Override
    public void updateToggleVisibility() {
        if(toggleView==null){
            return;
        }
        if(this.show_toggle){
            toggleView.setVisibility(VISIBLE);
        }else{
            // INVISIBLE keeps the toggle's space reserved in the layout.
            toggleView.setVisibility(INVISIBLE);
        }
    }
}
