/*
 * Turns Android touch input into zoom and pan for an OpenGL view, with one object acting as both
 * the view's touch listener and the GestureDetector's listener. Subclasses turn drags and pinches
 * into the shared scale and translation fields and report results through IGLViewOnTouchListener.
 * Screen size and the full-screen flag together fix the view size used to normalize drags, so
 * setFullScreen runs again whenever the size changes.
 */
package privalin.com.tw.cameraview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base android view touch listener
 */
abstract public class OnTouchGLViewListener extends
		GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
{

	protected IGLViewOnTouchListener mListener;
	protected GestureDetector mGestureDetector;

	// screen size
	protected int mScreenWidth;
	protected int mScreenHeight;
	// view size
	protected int mWidth;
	protected int mHeight;

	/**
	 * Shared pan and zoom state for the subclass handlers; scale 1 with zero translation is the
	 * unzoomed view.
	 */
	protected float mCurrentTransX = 0;
	protected float mCurrentTransY = 0;
	protected float mCurrentScale = 1;
	protected boolean isFullScreen;

	public Context context;

	public OnTouchGLViewListener(Context context, IGLViewOnTouchListener listener,
			int screenWidth, int screenHeight)
	{
		this.context = context;
		mListener = listener;
		mGestureDetector = new GestureDetector(context, this);
		setScreenSize(screenWidth, screenHeight);
	}

	final public void setScreenSize(int screenWidth, int screenHeight)
	{
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		// Recomputes the view size with the current flag, which is still false while the
		// constructor runs.
		setFullScreen(isFullScreen);
	}

	public void setFullScreen(boolean isFullScreen)
	{
		this.isFullScreen = isFullScreen;
		if (isFullScreen)
		{
			mWidth = mScreenHeight;
			mHeight = mScreenWidth;
		} else
		{
			mWidth = mScreenWidth;
			// Integer math: a 1080 by 1920 screen gives 1080*1080/1920 = 607, and a zero screen
			// height throws ArithmeticException.
			mHeight = (mScreenWidth * mScreenWidth) / mScreenHeight;
		}

	}

	abstract public void onActionScale(float scale);

	abstract public void onActionDrag(float dX, float dY);

	abstract public void onActionDragWhenScale(float lastScale);

	abstract public void resetScaleAndTrans();

	abstract public float[] getRotationMatrix();

	public interface IGLViewOnTouchListener
	{
		public void onScaleAndTrans(float[] scaleMatrix, float[] transMatrix);

		public void onSingleTap(float x, float y);

		public void onDoubleTap(float x, float y);

		public void onLongPress(float x, float y);
	}

	@Override
	abstract public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY);

	@Override
	abstract public void onLongPress(MotionEvent e);

	@Override
	abstract public boolean onDoubleTap(MotionEvent event);

	@Override
	abstract public boolean onSingleTapConfirmed(MotionEvent event);

}
