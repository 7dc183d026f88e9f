/*
 * Maps one- and two-finger touches to a clamped zoom and pan for a GL model and sends them to the
 * listener as a 4x4 matrix. onTouch first feeds every event to the GestureDetector, so taps and
 * long presses reach the listener. Only in full-screen mode does it then drive a small state
 * machine held in state. A pinch rebuilds currentMatrix from savedMatrix on every move to get a
 * clamped scale, then shifts the translation around the finger midpoint. A drag moves the
 * translation within scale-dependent bounds.
 */
package privalin.com.tw.cameraview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class PlainModelOnTouchListener extends OnTouchGLViewListener
{
	public final String logTag = "PlainModelOnTouch";
	public Matrix currentMatrix = new Matrix();

	public Matrix savedMatrix = new Matrix();

	public final float minScale = 0.8f, maxScale = 10;
	public final float scaleLimit = 1.5f;

	// touch
	public final int stateNone = 0, stateDrag = 1, stateScale = 2, stateScaleStart = 3,
			stateScaleEnd = 4, statePointerUp = 5;
	/**
	 * Set to drag on first finger down, to scale on a second finger only if the fingers are over
	 * 10 px apart, and back to none when any finger lifts.
	 */
	public int state = stateNone;
	public PointF downPoint = new PointF();
	public PointF midPoint = new PointF(); // center between the two fingers
	public PointF lastPoint = new PointF(); // for move
	public float lastSpacing = 1;
	public boolean scaleEnabled = true;

	public final float[] translation = { 0, 0, 0 };
	
	public float[] rotationMatrix = new float[16];

	public PlainModelOnTouchListener(Context context,
			IGLViewOnTouchListener listener, double[] modelSize,
			int screenWidth, int screenHeight)
	{
		super(context, listener, screenWidth, screenHeight);
		
	}
	
	// ///////////////// touch ////////////////
	public void onActionDown(MotionEvent event)
	{
		scaleEnabled = true;
		// Runs the down event as a move under the state left from before, prior to resetting the
		// anchors; the caller's event is altered too.
		event.setAction(MotionEvent.ACTION_MOVE);
		onActionMove(event);
		savedMatrix.set(currentMatrix);
		downPoint.set(event.getX(), event.getY());
		lastPoint.set(event.getX(), event.getY());
		state = stateDrag;
	}

	public void onActionMove(MotionEvent event)
	{
		float currentSpacing;
		if (state == stateDrag)
		{
			if (mCurrentScale <= 1) // scale <= 1, no need to drag
			{
				return;
			}

			if (event == null)
				return;
			// A 108 px move on a 1080 px wide view gives dX 0.1.
			onActionDrag((event.getX() - lastPoint.x) / mWidth, (event.getY() - lastPoint.y) / mHeight);

			lastPoint.set(event.getX(), event.getY());

			mListener.onScaleAndTrans(getRotationMatrix(), translation);
		} else if (state == stateScale || state == stateScaleEnd
				|| state == stateScaleStart)
		{
			if (!scaleEnabled)
			{
				return;
			}
			if (state == stateScaleEnd || state == stateScaleStart)
			{
				currentSpacing = 15f;
			} else
			{
				currentSpacing = getSpacing(event);
			}

			if (currentSpacing > 10f)
			{
				// Starting from the matrix saved at pointer-down makes the ratio cover the whole
				// pinch: saved scale 2 with spacing going from 200 to 300 px gives 1.5, so matrix
				// scale 3.
				currentMatrix.set(savedMatrix);
				float scale = (currentSpacing / lastSpacing);

				if (!(mCurrentScale >= maxScale && scale >= 1))
				{
					currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

					// The clamped 0.8..10 value is written back so the matrix cannot drift past
					// the limits.
					scale = getMatrixScale(currentMatrix);
					setMatrixScale(currentMatrix, scale);
					// Kept before onActionScale overwrites mCurrentScale, since the midpoint shift
					// needs the new-to-old ratio.
					float lastScale = mCurrentScale;
					onActionScale(scale);
					onActionDragWhenScale(lastScale);

					mListener.onScaleAndTrans(getRotationMatrix(), translation);
				}

			}
		}

	}

	public void onPointerDown(MotionEvent event)
	{
		lastSpacing = getSpacing(event);
		// At 10 px or less the state is left unchanged.
		if (lastSpacing > 10f)
		{
			savedMatrix.set(currentMatrix);
			setMidPoint(midPoint, event);
			state = stateScale;
		}
	}

	public void onPointerUp(MotionEvent event)
	{
		state = stateNone;

		// Scale never falls below minScale 0.8 here, so any zoom-out below 1 snaps back on
		// release.
		if (mCurrentScale < 1 && mCurrentScale > 0.6f)
		{
			resetScaleAndTrans();
		}


	}

	public float getMatrixScale(Matrix m)
	{
		// Reads only X, as setMatrixScale keeps X and Y equal; the matrixValues buffer is reused
		// by both helpers.
		m.getValues(matrixValues);
		float scale = matrixValues[Matrix.MSCALE_X];
		if (scale < minScale)
		{
			scale = minScale;
		} else if (scale > maxScale)
		{
			scale = maxScale;
		}
		return scale;
	}

	public void setMatrixScale(Matrix m, float scale)
	{
		m.getValues(matrixValues);
		matrixValues[Matrix.MSCALE_X] = scale;
		matrixValues[Matrix.MSCALE_Y] = scale;

		m.setValues(matrixValues);
	}

	/** calculate center point of scale event */
	public final void setMidPoint(PointF point, MotionEvent event)
	{
		// Both helpers read pointer indices 0 and 1, so the event needs at least two pointers.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	// space between 2 fingers
	public final float getSpacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		mListener.onLongPress(e.getX(), e.getY());
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		mListener.onDoubleTap(e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		mListener.onSingleTap(e.getX(), e.getY());
		return true;
	}

	public float[] matrixValues = new float[9];

	@Override
	public float[] getRotationMatrix()
	{
		android.opengl.Matrix.setIdentityM(rotationMatrix, 0);
		// A zero scale would collapse the model, so it is treated as 1.
		if(mCurrentScale == 0) mCurrentScale = 1;
		android.opengl.Matrix.scaleM(rotationMatrix, 0, mCurrentScale, mCurrentScale, 1);	
		// translateM multiplies on the right, so translation is applied before scaling: scale 2
		// with translation 0.25 moves the model by 0.5. The same array is returned each call.
		android.opengl.Matrix.translateM(rotationMatrix, 0, mCurrentTransX, mCurrentTransY, 0);
		return rotationMatrix;
	}


	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		//方法会检查 MotionEvent的事件集合，如果监听到事件则会调用 onDown, onShowPress, onLongPress,
		mGestureDetector.onTouchEvent(event);

		// Outside full screen, every event undoes zoom and pan and reports the reset.
		if (!isFullScreen)
		{
			resetScaleAndTrans();
			return true;
		}

		int eventAction = event.getAction();
		try
		{
			switch (eventAction & MotionEvent.ACTION_MASK)
			{

			case MotionEvent.ACTION_DOWN:
				onActionDown(event);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				onPointerDown(event);
				break;

			case MotionEvent.ACTION_MOVE:
				onActionMove(event);
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				onPointerUp(event);
				break;
			}
		} catch (Exception e)
		{
			// The exception is dropped and true still returned, so the view keeps delivering the
			// gesture.
			Log.wtf(logTag, "Got an exception while receiving touch events");

		}
		return true;
	}


	/** when drag, both scale and image size will change, we must calculate the new value */
	@Override
	public void onActionDragWhenScale(float lastScale)
	{		
		if (lastScale > 1)
		{
			// Midpoint offset from center as a fraction; x is divided by screen height because
			// full screen swaps the view's dimensions.
			float dX = midPoint.x / mScreenHeight - 0.49f;
			float dY = midPoint.y / mScreenWidth - 0.49f;
			// Old scale 2, new 3, midpoint at 0.75 of the width gives dX 0.26 and moves X by
			// -0.13; Y is added as screen Y points down.
			mCurrentTransX = mCurrentTransX - (mCurrentScale / lastScale - 1) * dX;
			mCurrentTransY = mCurrentTransY + (mCurrentScale / lastScale - 1) * dY;
		}
	}

	/** move image */
	@Override
	public void onActionDrag(float dX, float dY)
	{
		{
			mCurrentTransX += dX;
			mCurrentTransY -= dY;

			// Scale 2 allows -0.5..0.5; at scale 1 the limit is 0 and nothing moves.
			float minTrans = -(mCurrentScale - 1f) / mCurrentScale;
			
			if (mCurrentTransX < minTrans)
			{
				mCurrentTransX = minTrans;
			} else if (mCurrentTransX > -minTrans)
			{
				mCurrentTransX = -minTrans;
			}

			if (mCurrentTransY < minTrans)
			{
				mCurrentTransY = minTrans;
			} else if (mCurrentTransY > -minTrans)
			{
				mCurrentTransY = -minTrans;
			}
		}
	}

	@Override
	public void onActionScale(float scale)
	{
		mCurrentScale = scale;
		if(scale <= minScale)
		{
			mCurrentTransX = 0;
			mCurrentTransY = 0;
		}else
		{
			// Scale 1.5 allows -0.5..0.5 here; a later drag applies the (s-1)/s limit instead.
			float boundary = mCurrentScale - 1;
			if (mCurrentTransX < -boundary)
			{
				mCurrentTransX = -boundary;
			} else if (mCurrentTransX > boundary)
			{
				mCurrentTransX = boundary;
			}

			if (mCurrentTransY < -boundary)
			{
				mCurrentTransY = -boundary;
			} else if (mCurrentTransY > boundary)
			{
				mCurrentTransY = boundary;
			}
		}
	}

	@Override
	public void resetScaleAndTrans()
	{
		mCurrentScale = 1;
		// Storing scale 1 in both matrices makes the next pinch start from 1.
		setMatrixScale(currentMatrix, mCurrentScale);
		savedMatrix.set(currentMatrix);

		mCurrentTransX = 0;
		mCurrentTransY = 0;
		mListener.onScaleAndTrans(getRotationMatrix(), translation);
	}
}
