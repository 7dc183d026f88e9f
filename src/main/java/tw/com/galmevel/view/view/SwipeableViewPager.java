/*
 * A ViewPager whose paging by touch can be switched on and off; setEnable only flips the flag that
 * both touch overrides read.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeableViewPager extends ViewPager {

    public boolean swipeEnabled;

    public SwipeableViewPager(Context context) {
        super(context);
    }

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // swipeEnabled starts false, so until setEnable(true) the pager neither intercepts nor
        // consumes touches, and its pages still receive them.
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    public void setEnable(boolean enable) {
        this.swipeEnabled = enable;
    }
}
