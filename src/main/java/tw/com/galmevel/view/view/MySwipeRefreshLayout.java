package tw.com.galmevel.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull-to-refresh the owner turns on and off from its own scroll
 * position (on only while its list is at the top).
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Starts true, so an owner that never calls setCanRefresh gets plain SwipeRefreshLayout
     * behaviour.
     */
    private boolean canRefresh = true;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    /**
     * Needed for inflation from XML.
     */
    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canRefresh() {
        return canRefresh;
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    /** While refresh is off the child counts as scrolled, so a pull does not start a refresh. */
    @Override
    public boolean canChildScrollUp() {
        return !canRefresh || super.canChildScrollUp();
    }
}
