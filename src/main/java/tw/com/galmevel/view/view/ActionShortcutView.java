/*
 * Builds a rounded green tile, half the screen wide, with a circular icon at its left and a
 * two-line white label beside it. Each constructor runs buildLayout, which sizes the tile, creates
 * both children and adds them; the icon and label stay public so callers can swap the image or
 * text afterwards.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;

public class ActionShortcutView extends RelativeLayout {
    public ImageView iconView;
    public TextView passcodeText;

    public ActionShortcutView(Context context){
        super(context);
        buildLayout();
    }

    public ActionShortcutView(Context context, AttributeSet attrs){
        super(context, attrs);
        buildLayout();
    }

    public ActionShortcutView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        buildLayout();
    }

    /**
     * Final, so subclasses cannot change what the constructors run; each call adds another icon
     * and label.
     */
    public final void buildLayout(){
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int  deviceWidth = metrics.widthPixels;
        int offset = Utility.GetPX(getContext(), 4);

        // RootLayout
        LinearLayout.LayoutParams rootParam = new LinearLayout.LayoutParams(deviceWidth / 2 - 3 * offset, Utility.GetDP(getContext(), 64));
        // Width plus margins equals half the screen: with widthPixels 1080 and offset 12, the tile
        // is 540 - 36 = 504 wide with 24 left and 12 right margins, totalling 540.
        rootParam.leftMargin = 2 * offset;
        rootParam.rightMargin = offset;
        rootParam.bottomMargin = offset;
        setLayoutParams(rootParam);

        this.setBackground(Utility.getCornerBackground(getContext(), getContext().getColor(R.color.button_green), 18, Color.WHITE));

        // PasscodeText
        passcodeText = new TextView(getContext());
        LayoutParams passcodeTextParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The label fills the tile, so this left margin keeps its text clear of the icon at the
        // left edge.
        passcodeTextParam.leftMargin = Utility.GetPX(getContext(), 64);
        passcodeTextParam.rightMargin = Utility.GetPX(getContext(), 16);
        passcodeText.setLayoutParams(passcodeTextParam);
        passcodeText.setGravity(Gravity.CENTER_VERTICAL);
        // Both limits pin the label to two lines, so its height does not follow the text length.
        passcodeText.setLines(2);
        passcodeText.setMaxLines(2);
        passcodeText.setText(getContext().getString(R.string.add_batch_passcode));
        passcodeText.setTextColor(getContext().getColor(R.color.white));

        // IconView
        iconView = new ImageView(getContext());
        LayoutParams iconViewParam = new LayoutParams(Utility.GetDP(getContext(), 48), Utility.GetDP(getContext(), 48));
        iconViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
        iconViewParam.leftMargin = 2 * offset;
        iconView.setLayoutParams(iconViewParam);
        iconView.setImageResource(R.drawable.ic_change_code);
        iconView.setPadding(4,4,4,4);
        iconView.setBackground(Utility.getCornerBackground(getContext(), getContext().getColor(R.color.white), 24 , 4));

        addView(iconView);
        addView(passcodeText);
    }


}
