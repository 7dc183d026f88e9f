/*
 * Side menu with three touch rows and a gear button, each of which reports a fixed page key to the
 * registered SideMenuCallback. The rows tint light grey while pressed and turn white again on
 * release or cancel. A release selects the page; a cancel does not. setUsername fills the username
 * label in the inflated layout.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import tw.com.galmevel.view.R;

public class SideMenuView extends LinearLayout {

    /**
     * May be null; every handler checks it before calling.
     */
    public SideMenuCallback sideMenuCallback;

    public SideMenuView(Context context) {
        super(context);
        initViews();
    }

    public SideMenuView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SideMenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setSideMenuCallback(SideMenuCallback callback) {
        sideMenuCallback = callback;
    }

    /**
     * Receives one of the fixed keys "timeline", "rule", "action" or "setting".
     */
    public interface SideMenuCallback {
        void onPageSelected(String title);
    }

    /**
     * Called from each constructor and resets the callback to null, so setSideMenuCallback must be
     * called after construction.
     */
    public final void initViews() {
        sideMenuCallback = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // attachToRoot is true, so the layout's views become children of this LinearLayout, which
        // the findViewById calls below rely on.
        inflater.inflate( R.layout.menu_device_view, this, true );

        findViewById(R.id.timeline_row).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_MASK strips the pointer-index bits, so a second finger's
                // ACTION_POINTER_DOWN or ACTION_POINTER_UP still matches its case.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
                        break;
                    // Selection fires on any release, wherever the finger lifts, and also when a
                    // second finger lifts; ACTION_CANCEL only restores the color.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        view.setBackgroundColor(Color.WHITE);
                        if (sideMenuCallback != null) {
                            sideMenuCallback.onPageSelected("timeline");
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        view.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundColor(Color.WHITE);
                        break;
                }
                // Returning true consumes every event, including ACTION_DOWN, so the row keeps
                // receiving the rest of the gesture.
                return true;            }
        });



        findViewById(R.id.rules_row).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        view.setBackgroundColor(Color.WHITE);
                        if (sideMenuCallback != null) {
                            sideMenuCallback.onPageSelected("rule");
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        view.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundColor(Color.WHITE);
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.actions_row).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        view.setBackgroundColor(Color.WHITE);
                        if (sideMenuCallback != null) {
                            sideMenuCallback.onPageSelected("action");
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        view.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundColor(Color.WHITE);
                        break;
                }
                return true;
            }
        });
        // The gear uses a plain click listener, with no pressed tint.
        findViewById(R.id.gear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sideMenuCallback != null) {
                    sideMenuCallback.onPageSelected("setting");
                }
            }
        });
    }

    /**
     * Needs username_text to exist in the inflated layout.
     */
    public void setUsername(String username) {
        TextView usernameText = findViewById( R.id.username_text );
        usernameText.setText( username );
    }

}
