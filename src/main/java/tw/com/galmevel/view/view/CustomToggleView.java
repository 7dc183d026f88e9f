/*
 * Builds a settings row in code: a single-line title on the left and an on/off switch image pinned
 * to the end, both centred vertically in a full-width row 64 units tall. Only the switch image
 * gets the click listener passed to the constructor, so taps elsewhere on the row do nothing.
 * setStatus swaps the image between the on and off drawables, and the row shows the on drawable
 * until setStatus is first called.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;

public class CustomToggleView extends RelativeLayout {
    public TextView titleView;
    public ImageView switchImage;
    public String title = "";
    public int viewId = -1;

    public CustomToggleView(Context context, View.OnClickListener listener){
        super(context);
        RelativeLayout.LayoutParams layoutParams;

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(getContext(), 64)));

        titleView = new TextView(getContext());
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utility.GetDP(getContext(), 20));
        titleView.setLayoutParams(layoutParams);
        // The rule is added to the same params object already set on titleView, so it still takes
        // effect at layout.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleView.setTextColor(getResources().getColor(R.color.transparent_black));
        titleView.setTextSize(16F);
        titleView.setLines(1);
        titleView.setMaxLines(1);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(Utility.GetDP(getContext(), 16), 0, 16, 0);

        switchImage = new ImageView(getContext());
        layoutParams = new RelativeLayout.LayoutParams(Utility.GetDP(getContext(), 50), Utility.GetDP(getContext(), 30));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.setMargins(0, 0, Utility.GetDP(getContext(), 16), 0);
        switchImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        switchImage.setLayoutParams(layoutParams);
        switchImage.setImageResource(R.drawable.switch_on_blue);

        addView(titleView);
        addView(switchImage);
        switchImage.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Forwards the state to the switch image, since that child, not the row, holds the click
        // listener.
        switchImage.setEnabled(enabled);
    }

    // Only stores the id locally; the view's own id is left untouched.
    @Override
    public void setId(int id){
        viewId = id;
    }

    public void setStatus(boolean isOn){
        if(isOn){
            switchImage.setImageResource(R.drawable.switch_on_blue);
        }else{
            switchImage.setImageResource(R.drawable.switch_off);
        }
    }

    public void setTitle(String title){
        // The field keeps a copy of the text so callers can read it back without going through
        // titleView.
        this.title = title;
        titleView.setText(title);
    }

}
