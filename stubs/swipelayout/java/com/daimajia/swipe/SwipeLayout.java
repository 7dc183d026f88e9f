// A small working replacement of com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout 1.2.0), which
// is not served: only what view/MySwipeLayout and the passcode rows use.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Two children: the bottom view (the buttons behind the row) first, the surface view (the row)
 * last. Open slides the surface left by the bottom view's width to show the buttons; close slides
 * it back.
 */
public class SwipeLayout extends FrameLayout {

    public enum Status { Middle, Open, Close }

    private Status status = Status.Close;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Status getOpenStatus() {
        return status;
    }

    /**
     * Moves the surface at once, with no animation, unlike the library, whose open() slides it
     * smoothly.
     */
    public void open() {
        status = Status.Open;
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface != null && bottom != null) {
            surface.setTranslationX(-bottom.getWidth());
        }
    }

    public void close() {
        status = Status.Close;
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(0);
        }
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }
}
