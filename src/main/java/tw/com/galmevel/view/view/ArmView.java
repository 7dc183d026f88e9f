/*
 * Builds a tappable status bar showing whether a device group is armed, and reports taps back to a
 * caller-supplied listener. Constructors only store the context; setView does all layout work and
 * must be called before getMainView returns anything but null. setView decides the armed state
 * once, then picks background, icons, texts and colours from it, so the bar does not update itself
 * when the state later changes. A tap on the row goes through ArmViewClickListener, which looks up
 * onClickArmListener at click time and passes it the group id given to setView.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.doUpdateDeviceListThread;

public class ArmView extends LinearLayout {
    public Context context;
    public TableRow mainRow;

    /**
     * Receives whatever device group id was passed to setView when the row is tapped, including
     * the special value MY_DEVICE.
     */
    public interface OnClickArmViewListener{
        public void onClickArmView(String device_group_id);
    }

    public OnClickArmViewListener onClickArmListener = null;

    public ArmView(Context context) {
        super(context);
        setContext(context);
    }

    public ArmView(Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);
        setContext(context);
    }

    public ArmView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContext(context);
    }

    /**
     * Called from every constructor; setView later relies on this field for resources and for
     * creating the child views.
     */
    public final void setContext(Context context){
        this.context = context;
    }

    /**
     * Null until setView has built the row.
     */
    public TableRow getMainView(){
        return mainRow;
    }

    public void setOnClickArmListener(OnClickArmViewListener listener){
        onClickArmListener = listener;
    }

    /**
     * Inner class, so it reaches the enclosing view; the target is fixed when setView runs, but
     * the listener is fetched on each click, so one set after setView is still used.
     */
    public class ArmViewClickListener implements View.OnClickListener{
        public String armTarget = null;

        public ArmViewClickListener(String target){
            armTarget = target;
        }

        @Override
        public void onClick(View view) {
            getOnClickArmListener(ArmView.this).onClickArmView(armTarget);
        }
    }

    /**
     * Static accessor the inner click listener uses to read the view's current listener.
     */
    public static OnClickArmViewListener getOnClickArmListener(ArmView view){
      return view.onClickArmListener;
    }

    public void setView(String device_group_id) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The 40 pixels removed here are given back as the 20-pixel left and right margins below,
        // so width plus margins equals the screen: 1080 becomes 1040 + 20 + 20.
        int contentWidth = metrics.widthPixels - 40;
        int contentHeight = Utility.GetDP(context, 50);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.rgb(246, 246, 246)); // light grey background
        LayoutParams LLContainer = new LayoutParams(contentWidth, contentHeight);
        LLContainer.topMargin = 20;
        LLContainer.leftMargin = 20;
        LLContainer.rightMargin = 20;
        setLayoutParams(LLContainer);

        boolean armed;
        // MY_DEVICE is matched without case and read from the user info field armed, which counts
        // as armed only when it is 1 and defaults to 0 when absent; any other id asks
        // doUpdateDeviceListThread for that group's state.
        if (device_group_id.equalsIgnoreCase("MY_DEVICE")) {
            armed = UserData.get_user_info().optString("armed", "0").equalsIgnoreCase("1");
        } else {
            armed = doUpdateDeviceListThread.if_group_armed(device_group_id);
        }

        // Disarmed
        if (!armed) {
            // The background set earlier is replaced here: light grey when disarmed, orange when
            // armed; the texts below turn sky blue on grey and white on orange.
            setBackgroundColor(Color.rgb(246, 246, 246)); // light grey background
        } else {
            setBackgroundColor(Color.rgb(245,166,35)); // orange
        }

        mainRow = new TableRow(context);
        TableRow.LayoutParams trpContainer = new TableRow.LayoutParams(-1, -1);
        // The three containers below get widths of 0 and weights 0.1, 0.8 and 0.1, which sum to
        // this weight sum, so the row's space left after their 20-pixel margins is split 10/80/10
        // percent.
        mainRow.setWeightSum(1.0f);
        mainRow.setOrientation(LinearLayout.HORIZONTAL);
        mainRow.setLayoutParams(trpContainer);
        addView(mainRow);

        // System Status container
        ImageView tvPhSystemStatusIMG = new ImageView(context);
        TableRow.LayoutParams lpPhSystemStatusContainer = new TableRow.LayoutParams(0, -1, 0.1f);
        lpPhSystemStatusContainer.setMargins(20, 0, 0, 0);
        RelativeLayout rlStatusContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlStatusContainerPara = new RelativeLayout.LayoutParams(Utility.GetDP(context, 15), Utility.GetDP(context, 15));
        rlStatusContainerPara.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        rlStatusContainer.setLayoutParams(lpPhSystemStatusContainer);
        // Children are made non-clickable so they do not consume taps, which then reach the row's
        // listener.
        rlStatusContainer.setClickable(false);
        tvPhSystemStatusIMG.setLayoutParams(rlStatusContainerPara);
        if (!armed) {
            tvPhSystemStatusIMG.setImageResource(R.drawable.sys_disarm);
        } else {
            tvPhSystemStatusIMG.setImageResource(R.drawable.sys_arm);
        }
        mainRow.addView(rlStatusContainer);
        rlStatusContainer.addView(tvPhSystemStatusIMG);

        // System Description container
        RelativeLayout rlSystemDescriptionContainer = new RelativeLayout(context);
        TableRow.LayoutParams lpSystemDescriptionContainer = new TableRow.LayoutParams(0, -1, 0.8f);
        lpSystemDescriptionContainer.setMargins(20, 0, 0, 0);
        rlSystemDescriptionContainer.setLayoutParams(lpSystemDescriptionContainer);
        rlSystemDescriptionContainer.setGravity(Gravity.CENTER_VERTICAL);
        rlSystemDescriptionContainer.setClickable(false);
        mainRow.addView(rlSystemDescriptionContainer);

        RelativeLayout.LayoutParams lpSystemDescription = new RelativeLayout.LayoutParams(-2, -1);

        // System Description
        TextView systemDescription = new TextView(context);
        systemDescription.setLayoutParams(lpSystemDescription);
        systemDescription.setGravity(Gravity.CENTER_VERTICAL);
        if (!armed) {
            systemDescription.setText(context.getString(R.string.Disarmed));
            systemDescription.setTextColor(Color.rgb(0,165,230)); // sky blue
        } else {
            systemDescription.setText(context.getString(R.string.Armed));
            systemDescription.setTextColor(Color.rgb(255,255,255));
        }
        systemDescription.setClickable(false);
        // The id is set before the second label's RIGHT_OF rule reads it through getId, placing
        // that label just after this one.
        systemDescription.setId(R.id.ARM_DESCRIPTION);
        systemDescription.setTextSize(20);
        rlSystemDescriptionContainer.addView(systemDescription);

        // System Description 2
        TextView systemDescription2 = new TextView(context);
        RelativeLayout.LayoutParams lpSystemDescription2 = new RelativeLayout.LayoutParams(-1, -1);
        lpSystemDescription2.addRule(RelativeLayout.RIGHT_OF, systemDescription.getId());
        lpSystemDescription2.setMargins(Utility.GetDP(context, 8), 0, 0, 0);
        systemDescription2.setLayoutParams(lpSystemDescription2);
        systemDescription2.setGravity(Gravity.CENTER_VERTICAL);

        if (!armed) {
            systemDescription2.setText(context.getString(R.string.TapToArm));
            systemDescription2.setTextColor(Color.rgb(0,165,230)); // sky blue
        } else {
            systemDescription2.setText(context.getString(R.string.TapToDisarm));
            systemDescription2.setTextColor(Color.rgb(255,255,255));
        }
        systemDescription2.setTextSize(14);
        systemDescription2.setClickable(false);
        rlSystemDescriptionContainer.addView(systemDescription2);

        // Switch Button container
        LinearLayout llSwitchContainer = new LinearLayout(context);
        TableRow.LayoutParams lpSwitchContainer = new TableRow.LayoutParams(0, -1, 0.1f);
        lpSwitchContainer.setMargins(20, 0, 0, 0);
        llSwitchContainer.setLayoutParams(lpSwitchContainer);
        llSwitchContainer.setClickable(false);
        mainRow.addView(llSwitchContainer);

        RelativeLayout rlSwitchContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams lpSwitchButtonContainer = new RelativeLayout.LayoutParams(-1, -1);
        rlSwitchContainer.setLayoutParams(lpSwitchButtonContainer);
        llSwitchContainer.addView(rlSwitchContainer);

        // Switch Button
        ImageView tvPhSwitchBtn = new ImageView(context);
        RelativeLayout.LayoutParams lpSwitchButton = new RelativeLayout.LayoutParams(Utility.GetDP(context,20), Utility.GetDP(context,20));
        // Pins the switch icon to the right edge of its 0.1-weight cell, centred vertically and
        // inset by the right margin.
        lpSwitchButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lpSwitchButton.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        lpSwitchButton.setMargins(0, 0, Utility.GetDP(context,18), 0);
        tvPhSwitchBtn.setLayoutParams(lpSwitchButton);
        if (!armed) {
            tvPhSwitchBtn.setImageResource(R.drawable.disarm_set);
        } else {
            tvPhSwitchBtn.setImageResource(R.drawable.arm_set);
        }
        tvPhSwitchBtn.setClickable(false);
        rlSwitchContainer.addView(tvPhSwitchBtn);

        //Set on click event
        mainRow.setOnClickListener(new ArmViewClickListener(device_group_id));
    }
}
