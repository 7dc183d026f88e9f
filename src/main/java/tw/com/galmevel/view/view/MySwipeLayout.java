package tw.com.galmevel.view.view;

import android.content.Context;
import android.util.AttributeSet;

import com.daimajia.swipe.SwipeLayout;

/**
 * The swipe row of the passcode list (row_passcode): the edit, share and delete buttons lie under
 * the row and show when it is swiped open.
 */
public class MySwipeLayout extends SwipeLayout {

    public MySwipeLayout(Context context) {
        super(context);
    }

    /**
     * Used when the row is inflated from XML; without this constructor, inflating row_passcode
     * fails.
     */
    public MySwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
