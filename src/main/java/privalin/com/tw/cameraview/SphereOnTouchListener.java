/*
 * Turns one-finger drags, two-finger pinches, flings and rotation-vector sensor readings into a
 * viewing direction on a unit sphere plus a 4×4 rotation matrix, and reports both through
 * mListener.onScaleAndTrans after every change. Point keeps one direction in two synced forms: a
 * unit vector and a flat (x, y) pair in [-1, 1]. SphereControlWrapper keeps a base point in the
 * device-neutral frame and derives the current point by rotating it with the latest sensor matrix.
 * Touch moves shift the current point in flat coordinates inside a rectangular bound, then store
 * the shift back into the base point. The outer rotationMatrix field is written by onSensorChanged
 * and read by every drag, fling and scale.
 */
package privalin.com.tw.cameraview;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 功能：加速感測器 Controller
 * <p/>
 */







public class SphereOnTouchListener extends OnTouchGLViewListener implements ScaleGestureDetector.OnScaleGestureListener, SensorEventListener {



    /**
     * A direction kept in two forms that every mutator keeps in sync: a 4-component homogeneous
     * unit vector and a flat pair (yaw/π, 2·pitch/π).
     */
    public class Point {



        /**
         * Flat x spans [-1, 1] for yaw -π..π; flat y spans [-1, 1] for pitch -π/2..π/2.
         */
        private float[] plainCoord = new float[3];// x, y, 1
        private float[] sphereCoord = new float[4];//x, y, z ,1

        /**
         * The trailing 1s let both arrays be used directly with Android's homogeneous matrix and
         * vector helpers.
         */
        public Point() {
            plainCoord[2] = 1.0f;
            sphereCoord[3] = 1.0f;

        }

        /**
         * With a 3-element input the closing call repeats what set already did; with a 2-element
         * input it rebuilds the flat pair from the freshly computed vector.
         */
        public Point(float[] coord) {
            this();
            set(coord);
            getPlainCoordFromSphereCoord(plainCoord, sphereCoord);
        }

        /**
         * Only a length of exactly 2 is read as flat coordinates; any other length is read as a
         * vector and needs at least 3 elements.
         */
        public void set(float[] coord) {
            if (coord.length == 2) {
                plainCoord[0] = coord[0];
                plainCoord[1] = coord[1];
                plainCoord[2] = 1.0f;

                getSphereCoordFromPlainCoord(sphereCoord, plainCoord);

            } else {
                sphereCoord[0] = coord[0];
                sphereCoord[1] = coord[1];
                sphereCoord[2] = coord[2];
                sphereCoord[3] = 1.0f;

                getPlainCoordFromSphereCoord(plainCoord, sphereCoord);

            }

        }

        /**
         * The vector is stored as given, without normalising, and the w component is left
         * untouched.
         */
        public void set(float x, float y, float z) {
            sphereCoord[0] = x;
            sphereCoord[1] = y;
            sphereCoord[2] = z;
            getPlainCoordFromSphereCoord(plainCoord, sphereCoord);
        }

        /**
         * Copies from this point into p, not the reverse, so a.copy(b) overwrites b.
         */
        public void copy(Point p) {
            p.plainCoord[0] = plainCoord[0];
            p.plainCoord[1] = plainCoord[1];
            p.plainCoord[2] = 1.0f;

            p.sphereCoord[0] = sphereCoord[0];
            p.sphereCoord[1] = sphereCoord[1];
            p.sphereCoord[2] = sphereCoord[2];
            p.sphereCoord[3] = 1.0f;
        }

        /**
         * Example: vector (0, 1, 0) gives yaw π/2, so flat x is 0.5; z = 0 gives pitch 0, so flat
         * y is 0. asin only accepts z within [-1, 1].
         */
        public void getPlainCoordFromSphereCoord(float[] plainCoord, float[] sphereCoord) {

            float yaw = (float) Math.atan2(sphereCoord[1], sphereCoord[0]);
            float pitch = (float) Math.asin(sphereCoord[2]);

            plainCoord[0] = (float) (yaw / Math.PI);
            plainCoord[1] = (float) (pitch * 2f / Math.PI);

        }


        /**
         * Inverse of the flat mapping; flat (0.5, 0) gives about (0, 1, 0). Flat values outside
         * [-1, 1] are not rejected and simply wrap around through cos and sin.
         */
        public void getSphereCoordFromPlainCoord(float[] sphereCoord, float[] plainCoord) {
            sphereCoord[0] = (float) Math.cos(plainCoord[0] * Math.PI) * (float) Math.cos(plainCoord[1] * Math.PI / 2);
            sphereCoord[1] = (float) Math.sin(plainCoord[0] * Math.PI) * (float) Math.cos(plainCoord[1] * Math.PI / 2);
            sphereCoord[2] = (float) (Math.sin(plainCoord[1] * Math.PI / 2));
        }


        /**
         * Rotates the vector in place, then clamps each component to [-1, 1] so rounding cannot
         * push z outside the domain of asin when the flat pair is rebuilt.
         */
        public void rotate(float[] rotateM) {
            Matrix.multiplyMV(sphereCoord, 0, rotateM, 0, sphereCoord, 0);
            //限制座標範圍
            sphereCoord[0] = Math.max(Math.min(sphereCoord[0], 1.0f), -1.0f);
            sphereCoord[1] = Math.max(Math.min(sphereCoord[1], 1.0f), -1.0f);
            sphereCoord[2] = Math.max(Math.min(sphereCoord[2], 1.0f), -1.0f);
            sphereCoord[3] = 1.0f;
            getPlainCoordFromSphereCoord(plainCoord, sphereCoord);


        }

        /**
         * Shifts the flat pair by 0.0012 per input unit and rebuilds the vector. Example: a delta
         * of 10 moves flat x by 0.012, about 2.16° of yaw. No bounds are applied here; callers
         * check them.
         */
        public void trans2(float deltaX, float deltaY) {


            float k = 0.0012f;
            plainCoord[0] = plainCoord[0] + deltaX * k;
            plainCoord[1] = plainCoord[1] + deltaY * k;
            plainCoord[2] = 1.0f;

            getSphereCoordFromPlainCoord(sphereCoord, plainCoord);

        }


        public float x() {
            return plainCoord[0];
        }

        public float y() {
            return plainCoord[1];
        }
    }

    /**
     * Holds the viewing state: basePoint in the sensor-neutral frame, currentPoint as basePoint
     * rotated by the latest matrix, and the flat-coordinate rectangle currentPoint must stay
     * inside.
     */
    public class SphereControlWrapper {



        private float[] inverseM = new float[16];
        private float[] inverseM2 = new float[16];

        /**
         * When false, isWithinBoundary accepts every point, so neither translate nor
         * setRotationMatrix clamps anything.
         */
        public boolean boundsConstraint;

        private float currentScale = 1;
        /**
         * Half-widths of the allowed flat rectangle. scale widens them from the initial values,
         * and reset restores them.
         */
        private float maxY, maxX, initialMaxY, initialMaxX;



        /**
         * Cleared by the constructor and reset so that the next setRotationMatrix re-aligns
         * basePoint with that sensor reading.
         */
        private boolean isSetInitialRotationMatrix = false;

        private Point basePoint = new Point(new float[]{1, 0, 0});//初始起始物件座標

        private Point currentPoint = new Point(new float[]{1, 0, 0});//目前座標位置
        private Point viewPoint = new Point(new float[]{1, 0, 0});//考慮平滑繪圖的目前座標位置
        /**
         * Filled with currentPoint references and averaged by getViewPoint.
         */
        private Point[] history = new Point[4];

        Point clampedPoint;
        Point trackPoint;


        /**
         * Example: with maxX 0.57 and maxY 0.5, flat (0.6, 0) fails and (0.5, -0.5) passes; edges
         * count as inside.
         */
        public boolean isWithinBoundary(Point p) {
            if (!boundsConstraint) {
                return true;
            }
            float x = p.x();
            float y = p.y();
            return (x >= -maxX && x <= maxX && y >= -maxY && y <= maxY);
        }


        /**
         * Moves the point along its ray from the flat origin until it meets the rectangle edge,
         * writing the result into clampedPoint; p itself is not changed. It expects p to lie
         * outside the rectangle, which makes the sign tests below pick the edge that was crossed.
         */
        public void projectToBoundary(Point p) {



            if (p.x() == 0) {
                if (p.y() > maxY) {
                    clampedPoint.plainCoord[0] = 0;
                    clampedPoint.plainCoord[1] = maxY;

                } else {
                    clampedPoint.plainCoord[0] = 0;
                    clampedPoint.plainCoord[1] = -maxY;
                }
            } else if (p.y() == 0) {
                if (p.x() > maxX) {
                    clampedPoint.plainCoord[0] = maxX;
                    clampedPoint.plainCoord[1] = 0;
                } else {
                    clampedPoint.plainCoord[0] = -maxX;
                    clampedPoint.plainCoord[1] = 0;
                }
            } else {
                // Example: maxX 0.5, maxY 0.25 and p (1, 0.2) give k 0.2, which is not steeper
                // than 0.5, so the result lands on the side edge at (0.5, 0.1).
                float k = Math.abs(p.y() / p.x());
                if (k > Math.abs(maxY / maxX)) {

                /* y axis*/
                    if (p.y() > maxY) {
                        clampedPoint.plainCoord[1] = maxY;

                    } else {
                        clampedPoint.plainCoord[1] = -maxY;
                    }
                    if (p.x() > 0) {
                        clampedPoint.plainCoord[0] = (maxY / k);
                    } else {

                        clampedPoint.plainCoord[0] = -(maxY / k);
                    }
                } else {
                /* x axis*/

                    if (p.x() > maxX) {
                        clampedPoint.plainCoord[0] = maxX;
                    } else {
                        clampedPoint.plainCoord[0] = -maxX;
                    }


                    if (p.y() > 0) {

                        clampedPoint.plainCoord[1] = (maxX * k);
                    } else {

                        clampedPoint.plainCoord[1] = -(maxX * k);
                    }
                }
            }

            // Only the flat pair was set above, so the vector is rebuilt to match it.
            clampedPoint.getSphereCoordFromPlainCoord(clampedPoint.sphereCoord, clampedPoint.plainCoord);


        }


        /**
         * Example: w 1 and h 2 give maxX = 1 - 0.43 = 0.57 and maxY = 0.5.
         */
        public SphereControlWrapper(float w, float h) {
            for (int i = 0; i < 4; i++) {
                history[i] = currentPoint;
            }

            isSetInitialRotationMatrix = false;

            maxX = initialMaxX = 1.0f / w - 0.43f;
            maxY = initialMaxY = 1.0f / h;
            boundsConstraint = true;
            clampedPoint = new Point();
            trackPoint = new Point();

        }

        /**
         * Shifts the history slots, puts currentPoint in front, and stores the component-wise mean
         * of the four vectors in viewPoint. The returned array is viewPoint's own storage, so
         * later calls overwrite what callers hold.
         */
        public float[] getViewPoint() {

            for (int i = 1; i < 4; i++) {
                history[i] = history[i - 1];
            }
            history[0] = currentPoint;

            float sumX = 0;
            float sumY = 0;
            float sumZ = 0;
            for (int i = 0; i < 4; i++) {
                sumX += history[i].sphereCoord[0];
                sumY += history[i].sphereCoord[1];
                sumZ += history[i].sphereCoord[2];
            }
            viewPoint.set(sumX / 4, sumY / 4, sumZ / 4);

            return viewPoint.sphereCoord;

        }

        /**
         * Spreads the fling over 20 translate steps, each checked against the bound separately, so
         * steps that would leave the rectangle are dropped and the rest still apply. Example: vx
         * 4000 gives 4000/48/20 ≈ 4.17 per step, about 83 in total.
         */
        public void onFling(float vx, float vy) {

            final int t = 20;
            float d = 48;
            for (int i = 0; i < t; i++) {
                translate(rotationMatrix, vx / d / t, vy / d / t);
            }


        }

        /**
         * Puts both points back at (1, 0, 0), restores the bounds and scale, and arms re-alignment
         * for the next sensor update.
         */
        public void reset() {

            isSetInitialRotationMatrix = false;

            basePoint.set(new float[]{1, 0, 0});//初始起始物件座標
            currentPoint.set(new float[]{1, 0, 0});//初始起始物件座標

            maxX = initialMaxX;
            maxY = initialMaxY;
            currentScale = 1;
        }

        /**
         * Example: scale 2.5 with range 1..4 gives rate 0.05, so each half-width grows by 0.05.
         */
        public void scale(float scale, float minScale, float maxScale, float focusX, float focusY) {

            float rate = (scale - minScale) / (maxScale - minScale) * 0.1f;

            float prevScale = currentScale;
            currentScale = scale;

            maxX = initialMaxX + rate;
            maxY = initialMaxY + rate;

            // Despite their names, deltaY holds the flat-x gap to the focus and deltaX the flat-y
            // gap. Both are scaled by 1 - scale/prevScale, so no movement happens when the scale
            // is unchanged; going from 1 to 1.2 scales the gaps by -0.2.
            float deltaY = (focusX - currentPoint.x());
            float deltaX = (focusY - currentPoint.y()) * (1f - scale / prevScale);

            translate(rotationMatrix, deltaY * (1f - scale / prevScale), deltaX);


        }

        /**
         * On the first call after a reset, basePoint becomes R⁻¹·(1, 0, 0), so currentPoint starts
         * at (1, 0, 0) whatever the device orientation.
         */
        public void setRotationMatrix(float[] rotationMatrix) {

            if (!isSetInitialRotationMatrix) {
                Matrix.invertM(inverseM, 0, rotationMatrix, 0);
                basePoint.rotate(inverseM);
                isSetInitialRotationMatrix = true;
            }

            // Copies basePoint into currentPoint before rotating it, so currentPoint =
            // R·basePoint.
            basePoint.copy(currentPoint);

            currentPoint.rotate(rotationMatrix);
            //判斷碰撞邊界

            if (!isWithinBoundary(currentPoint)) {

                // The clamped point replaces currentPoint and, back-rotated by R⁻¹, also
                // basePoint, so later readings of the same orientation keep landing on the edge.
                projectToBoundary(currentPoint);
                clampedPoint.copy(currentPoint);
                clampedPoint.copy(basePoint);
                Matrix.invertM(inverseM, 0, rotationMatrix, 0);
                basePoint.rotate(inverseM);

            }


        }

        /**
         * Returns false and changes nothing when the shifted point would leave the rectangle.
         * Otherwise the shifted point is rotated back into the neutral frame, stored as basePoint,
         * and setRotationMatrix reproduces it as currentPoint.
         */
        public boolean translate(float[] rotationMatrix, float deltaX, float deltaY) {

            currentPoint.copy(trackPoint);
            // Screen y feeds flat x and negated screen x feeds flat y, and dividing by
            // currentScale makes drags move less when zoomed in.
            trackPoint.trans2(deltaY / currentScale, -deltaX / currentScale);


            //判斷碰撞邊界
            if (isWithinBoundary(trackPoint)) {

                Matrix.invertM(inverseM2, 0, rotationMatrix, 0);

                trackPoint.rotate(inverseM2);

                trackPoint.copy(basePoint);

                //平移目標回到起始點


                setRotationMatrix(rotationMatrix);

                return true;
            }
            return false;


        }
    }


    private ScaleGestureDetector mScaleGestureDetector;

    private float mWidth, mHeight;


    private SphereControlWrapper mBitmap;

    // touch event for rotation
    private float mLastTouchX, mLastTouchY;
    //matrix for rotation

    private float[] matrixLandscape = new float[16];
    private float[] matrixPortrait = new float[16];
    private float[] matrixDefault = new float[16];


    private float[] mRotationMatrix = new float[16];


    /**
     * Returns a copy of rotationMatrix held in a shared array, with element 15 (the homogeneous w)
     * replaced by 1/mCurrentScale; scale 2 gives 0.5.
     */
    @Override
    public float[] getRotationMatrix() {
        Matrix.setIdentityM(mRotationMatrix, 0);
        Matrix.multiplyMM(mRotationMatrix, 0, rotationMatrix, 0, mRotationMatrix, 0);
        mRotationMatrix[15] = 1f / (mCurrentScale);


        return mRotationMatrix;

    }


    private final float FLING_RATE = 48.0f;
    private final float touchSensitivityX = 0.0012f, touchSensitivityY = 0.0012f;
    private final int flingVelocity = 2000 * 2;
    private final float maxDeltaPos = 10f;
    private final float unitScale = 1.0f;
    private final float MAX_SCALE = 4.0f;
    private final float boundaryOffsetX = 0.43f;

    //touch event for scalingGestureDetector
    private float mFocusX, mFocusY;
    private float mSavedTransX, mSavedTransY;

    /**
     * Never reassigned, so onActionScale always blends with 1.
     */
    private float prevScale = 1f;
    public boolean horizontalMode = false;

    /**
     * Latest orientation-compensated sensor matrix, shared by the sensor path and every touch
     * path; it stays identity until the first sensor event.
     */
    private float[] rotationMatrix;

    public SphereOnTouchListener(Context context, IGLViewOnTouchListener listener, double[] size, int width, int height) {
        super(context, listener,width,height);

        // size holds height first and width second.
        mWidth = (float) size[1];
        mHeight = (float) size[0];

        mScaleGestureDetector = new ScaleGestureDetector(context, this);

        mBitmap = new SphereControlWrapper(mWidth, mHeight);

        rotationMatrix = new float[16];


        for (int i = 0; i < 16; i++) {

            matrixDefault[i] = 0;
            matrixLandscape[i] = 0;

        }
        // Column-major remap: output x = -input z, y = -input x, z = input y. The portrait matrix
        // differs only by giving x = +input z.
        matrixLandscape[1] = -1;
        matrixLandscape[6] = 1;
        matrixLandscape[8] = -1;
        matrixLandscape[15] = 1;


        matrixPortrait[1] = -1;
        matrixPortrait[6] = 1;
        matrixPortrait[8] = 1;
        matrixPortrait[15] = 1;


        // Swaps input x and z and keeps y.
        matrixDefault[2] = 1;
        matrixDefault[5] = 1;
        matrixDefault[8] = 1;
        matrixDefault[15] = 1;

        Matrix.setIdentityM(rotationMatrix, 0);

        // Must run after mBitmap is built, because it resets mBitmap and reports straight away
        // through mListener.
        resetScaleAndTrans();

    }


    /**
     * Reads only the signs of the first three rotation-vector components. (+,+,+) and (-,+,-) keep
     * the current mode, (+,-,+), (-,-,-) and (-,-,+) select it, and every other pattern, including
     * any zero, clears it. Example: (0.1, -0.2, 0.3) gives true.
     */
    public boolean getHorizontalMode(float[] values) {

        if (values[0] > 0 && values[1] > 0 && values[2] > 0) {
            return  horizontalMode ;
        }

        if (values[0] < 0 && values[1] > 0 && values[2] < 0) {
            return  horizontalMode ;
        }

        if (values[0] > 0 && values[1] < 0 && values[2] > 0) {
            return true;
        }
        if (values[0] < 0 && values[1] < 0 && values[2] < 0) {
            return true;
        }
        if (values[0] < 0 && values[1] < 0 && values[2] > 0) {
            return true;
        }
        return false;
    }


    @Override
    public void resetScaleAndTrans() {
        mCurrentScale = 1.0f;
        mBitmap.reset();

        mListener.onScaleAndTrans(getRotationMatrix(),mBitmap.getViewPoint());
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Each move is clamped to ±10 pixels per axis. Only ACTION_MOVE updates the last
                // position, so the first move of a new gesture is measured from where the previous
                // one ended, within that clamp.
                onActionDrag(Math.max(Math.min(event.getX() - mLastTouchX, maxDeltaPos), -maxDeltaPos), Math.max(Math.min(event.getY() - mLastTouchY, maxDeltaPos), -maxDeltaPos));
                mLastTouchX = (float) event.getX();
                mLastTouchY = (float) event.getY();
            }
            // Gesture detection
            mGestureDetector.onTouchEvent(event);
        } else if (event.getPointerCount() == 2) {

            // The pinch midpoint doubles as a drag position, so moving two fingers together pans
            // while the scale detector zooms.
            mFocusX = (event.getX(0) + event.getX(1)) / 2.0f;
            mFocusY = (event.getY(0) + event.getY(1)) / 2.0f;
            onActionDragWhenScale(mCurrentScale);

            mScaleGestureDetector.onTouchEvent(event);
        }
        // Returns true for every event, including three or more pointers, which are otherwise
        // ignored.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        mListener.onSingleTap(e.getX(), e.getY());
        // Returns false after forwarding, so the tap is not reported as consumed.
        return false;
    }



    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mListener.onDoubleTap(e.getX(), e.getY());
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Example: vx 3000 and vy 500 sum to 3500, below 4000, so the fling is ignored.
        if ((Math.abs(velocityX) + Math.abs(velocityY)) < flingVelocity) return false;

        mBitmap.onFling(velocityX, velocityY);
        mListener.onScaleAndTrans(getRotationMatrix(),mBitmap.getViewPoint());

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

        mListener.onLongPress(e.getX(), e.getY());
    }

    @Override
    public void onActionDrag(float deltaX, float deltaY) {
        mBitmap.translate(rotationMatrix, deltaX, deltaY);

        mListener.onScaleAndTrans(getRotationMatrix(),mBitmap.getViewPoint());

    }


    @Override
    public void onActionDragWhenScale(float scale) {

        // Pans by the midpoint's move since the last touch, clamped to ±10, then makes the
        // midpoint the new last touch, so a following one-finger move is measured from it.
        mBitmap.translate(rotationMatrix, Math.max(Math.min(mFocusX - mLastTouchX, maxDeltaPos), -maxDeltaPos), Math.max(Math.min(mFocusY - mLastTouchY, maxDeltaPos), -maxDeltaPos));
        mLastTouchX = mFocusX;
        mLastTouchY = mFocusY;

        mListener.onScaleAndTrans(getRotationMatrix(),mBitmap.getViewPoint());

    }

    @Override
    public void onActionScale(float scaleFactor) {

        // Halves each change: a detector factor of 1.2 becomes 1.1.
        scaleFactor = this.prevScale * 0.5f + scaleFactor * 0.5f;

        // Maps the focus to [-1, 1] around the screen centre, dividing x by half of mScreenHeight
        // and y by half of mScreenWidth; for example, focus x 810 with mScreenHeight 1080 gives
        // 0.5.
        float focusXT = (mFocusX - mScreenHeight / 2) / (mScreenHeight / 2);
        float focusYT = (mFocusY - mScreenWidth / 2) / (mScreenWidth / 2);

        mCurrentScale *= scaleFactor;
        // Zoom stays within 1..4.
        mCurrentScale = Math.max(1.0f, Math.min(mCurrentScale, MAX_SCALE));

        mBitmap.scale(mCurrentScale, unitScale, MAX_SCALE, focusXT, focusYT);

        mListener.onScaleAndTrans(getRotationMatrix(),mBitmap.getViewPoint());
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        if (isFullScreen) {
            // Applies the damped step three times per event, so a factor of 1.1 compounds to 1.05³
            // ≈ 1.158. Nothing scales unless full screen.
            for (int i = 0; i < 3; i++) {
                onActionScale(detector.getScaleFactor());

            }
        }


        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mSavedTransX = mCurrentTransX;
        mSavedTransY = mCurrentTransY;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        // Translation fields saved at pinch start are restored here, undoing any change to them
        // made during the pinch.
        mCurrentTransX = mSavedTransX;
        mCurrentTransY = mSavedTransY;
    }


    // [Listener]
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Only rotation-vector and game-rotation-vector events are handled; other sensor types are
        // ignored.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {

            // The 16-element target receives a full 4×4 matrix.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);


            horizontalMode = getHorizontalMode(event.values);

            // Pre-multiplies by a remap matrix, picked by full-screen state and orientation, so
            // the sensor axes line up with the view.
            if (isFullScreen) {
                if (horizontalMode)
                    Matrix.multiplyMM(rotationMatrix, 0, matrixLandscape, 0, rotationMatrix, 0);
                else
                    Matrix.multiplyMM(rotationMatrix, 0, matrixPortrait, 0, rotationMatrix, 0);

            } else {// Compensate the rotation matrix
                Matrix.multiplyMM(rotationMatrix, 0, matrixDefault, 0, rotationMatrix, 0);
            }


            // Updates the view state first, so the listener receives the matching matrix and view
            // point.
            mBitmap.setRotationMatrix(rotationMatrix);
            mListener.onScaleAndTrans(getRotationMatrix(),mBitmap.getViewPoint());
        }

    }


}
