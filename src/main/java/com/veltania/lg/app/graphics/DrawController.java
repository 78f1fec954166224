package com.veltania.lg.app.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.veltania.lg.app.touch.ITouchListener;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.edit.EditorTouchListener;
import com.veltania.tools.CustomView;
import com.veltania.tools.errors.LGRuntimeException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.INistener;
import org.valterio.tool.log.Log;

/**
 * Controller of drawing an lg bitmap on the screen.<br/>
 * First of all it scales and rotates this bitmap according to the position of
 * the screen. And after that it scales and moves the bitmap according
 * to the users changes.<br/>
 *
 * Suffixes of parameters:<br/>
 * Lg - coordinates and sizes of the lg bitmap.<br/>
 * Px - pixel coordinates and sizes of the view on the screen.<br/>
 */

public class DrawController implements EditorTouchListener.IConverter {

    //// IMPL

    private static final int BORDER_PX_SENSITIVE = 15;
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    /**
     * It's main parameters like screen size and bar height.
     */
    private ScreenValues mSv = new ScreenValues();
    /**
     * It's user parameters like its offsets and scale.
     */
    private UserValues mUv = new UserValues();

    /**
     * It's matrix values.
     */
    private MatrixValues mMv = new MatrixValues();

    /** Users offset in Px for lg device. */
    private float mPxOffsetXOfUserOffset;
    private float mPxOffsetYOfUserOffset;

    /** Helper for the current sizes of lg bitmap and view. */
    private ILgDeviceHelper mLdh;

    /** All possible {@link IOrHelper}s. */
    private IOrHelper[] mOhs = new IOrHelper[4];

    /** It's params to change matrix of Canvas. */
    private float[] mDrawValues = new float[9];
    private Matrix mMatrix = new Matrix();

    /** It's parameters for scaling. */
    private float mTotalScale;

    private InAppDataJava.Size mSize;

    private int mRotationIndex;
    private CustomView mView;
    @Nullable
    private ILGCanvas mLGCanvasSource;

    public void setLgCanvasSource(ILGCanvas lgCanvasSource) {
        mLGCanvasSource = lgCanvasSource;
    }

    public DrawController(InAppDataJava.Size size, int rotationIndex, CustomView view) {
        mSize = size;
        mRotationIndex = rotationIndex;
        mView = view;
        view.setSizeHandler(true, false, mpSizeListener);
        view.setOnDrawListener(mpDrawListener);
    }

    public void setSize(InAppDataJava.Size size, int rotationIndex) {
        mSize = size;
        mRotationIndex = rotationIndex;
        updateSizeFields();
    }

    /**
     * Scales the view keeping the center point fixed.<br/>
     * Total scale is the in-scale multiplied by the user scale.
     *
     * @param toScale New scale
     */
    public void scaleWithFixCenterPoint(float toScale) {
        // Scale
        mUv.mUserScale = toScale;

        // Fix offsets
        fixOffsetParams(mUv.mUserScale == MIN_SCALE);

        updateUserFields();
        invalidateView();
    }

    /**
     * Scales the view.
     *
     * @param targetScale new user scale
     * @param fixPointX point where user is scaling or moving
     * @param fixPointY point where user is scaling or moving
     * @param fingerDeltaX finger movement by x
     * @param fingerDeltaY finger movement by y
     */
    public void scaleWithFixPointPx(float targetScale, float fixPointX, float fixPointY,
                                    float fingerDeltaX, float fingerDeltaY) {
        float centerX = getCenterX();
        float centerY = getCenterY();

        float prevScale = mUv.mUserScale;
        // Scaling from 1 to 2 with the fix point 100 px left of center moves the center 100 px
        // further out; dividing by 2 gives a 50 px delta.
        float preDeltaFactor = targetScale / prevScale;

        // Calculate local delta
        float localCenterDeltaX = centerX - fixPointX;
        float localCenterDeltaY = centerY - fixPointY;
        float targetCenterDeltaX = localCenterDeltaX * preDeltaFactor;
        float targetCenterDeltaY = localCenterDeltaY * preDeltaFactor;
        float preDeltaX = targetCenterDeltaX - localCenterDeltaX;
        float preDeltaY = targetCenterDeltaY - localCenterDeltaY;

        // Calc local coords of delta. Need to do it before changing
        // "mUserScale" in "scaleWithFixCenterPoint(targetScale)"
        float deltaX = preDeltaX / preDeltaFactor;
        float deltaY = preDeltaY / preDeltaFactor;

        // Update scale with all deltas
        scaleWithDelta(targetScale,
                deltaX + fingerDeltaX,
                deltaY + fingerDeltaY);
    }

    /**
     * Scales the view and moves it so that the given point becomes the center.
     *
     * @param toScale New scale
     * @param centerX Center point x in pixels from upper left view corner
     * @param centerY Center point y in pixels from upper left view corner
     */
    public void scaleWithCenterPointPx(float toScale, float centerX, float centerY) {
        // calc px dxdy
        float viewP1x = getCenterX();
        float viewP1y = getCenterY();

        // A positive delta moves the image that way, so the point moves by center minus point.
        float viewD1x = viewP1x - centerX;
        float viewD1y = viewP1y - centerY;

        scaleWithDelta(toScale, viewD1x, viewD1y);
    }

    /**
     * Is user moved or scaled the view
     */
    public boolean isMovedScaled() {
        // True when the scale is above 1 or the offset differs from the centered default set in
        // resetScale. The offset comparison is exact float equality.
        return (mUv.mUserScale > MIN_SCALE
                || mUv.mUserOffsetLgX != -getLgWidth() / 2
                || mUv.mUserOffsetLgY != -getLgHeight() / 2);
    }

    /**
     * Scale
     */
    public float getUserScale() {
        return mUv.mUserScale;
    }

    public EditorTouchListener.IConverter getConverter() {
        return this;
    }

    public IListener<Object> getScaleListener() {
        return mpScaleListener;
    }

    /**
     * Moves the user offset by the px delta converted to lg coords and scales the view.
     */
    public void scaleWithDelta(float targetScale, float deltaX, float deltaY) {
        // Change user offset
        float[] vmInverse = mMv.mInverseValues;
        // Only the linear part of the inverse is applied (no translation), since a delta is a
        // direction and not a point.
        float lgDeltaX = vmInverse[0] * deltaX + vmInverse[1] * deltaY;
        float lgDeltaY = vmInverse[3] * deltaX + vmInverse[4] * deltaY;
        mUv.mUserOffsetLgX = mUv.mUserOffsetLgX + lgDeltaX;
        mUv.mUserOffsetLgY = mUv.mUserOffsetLgY + lgDeltaY;

        scaleWithFixCenterPoint(targetScale);
    }

    /**
     * Resets user values such as scale, matrix etc.
     */
    public void resetScale() {

        mUv.mUserScale = MIN_SCALE;
        mUv.mUserOffsetLgX = -getLgWidth() / 2;
        mUv.mUserOffsetLgY = -getLgHeight() / 2;

        updateUserFields();

        invalidateView();
    }

    /**
     * Below minimum the view fully resets to centered. Above maximum it is clamped to 4 around the
     * current center.
     */
    public void checkScaleLimits() {
        if (mUv.mUserScale < MIN_SCALE) {
            resetScale();
        } else if (mUv.mUserScale > MAX_SCALE) {
            scaleWithFixCenterPoint(MAX_SCALE);
        }
    }

    public void getPxCoordsByLgCoords(Point p) {
        int lgx = p.x;
        int lgy = p.y;
        float[] vmFlat = mMv.mTotalValues;
        p.x = (int) (vmFlat[0] * lgx + vmFlat[1] * lgy + vmFlat[2]);
        p.y = (int) (vmFlat[3] * lgx + vmFlat[4] * lgy + vmFlat[5]);
    }

    @Override
    public void fixCoords(ITouchListener.EventParam event) {
        float lgx = event.x;
        float lgy = event.y;
        float[] vmI = mMv.mInverseValues;
        event.x = vmI[0] * lgx + vmI[1] * lgy + vmI[2];
        event.y = vmI[3] * lgx + vmI[4] * lgy + vmI[5];
    }

    private void fixOffsetParams(boolean doMagick) {
        // Fix user offsets
        mUv.mUserOffsetLgX = getBetween(mUv.mUserOffsetLgX, -getLgWidth(), 0);
        mUv.mUserOffsetLgY = getBetween(mUv.mUserOffsetLgY, -getLgHeight(), 0);

        // Magnet it
        if (doMagick) {
            float lgScrHalfWidth = getLgWidth() / mUv.mUserScale / 2;
            float lgScrHalfHeight = getLgHeight() / mUv.mUserScale / 2;
            // Epsilon changes with scale
            float lgEps = BORDER_PX_SENSITIVE / getTotalScale();
            mUv.mUserOffsetLgX = approximate(
                    mUv.mUserOffsetLgX, -lgScrHalfWidth, lgEps);
            mUv.mUserOffsetLgX = approximate(
                    mUv.mUserOffsetLgX, -getLgWidth() + lgScrHalfWidth, lgEps);
            mUv.mUserOffsetLgY = approximate(
                    mUv.mUserOffsetLgY, -lgScrHalfHeight, lgEps);
            mUv.mUserOffsetLgY = approximate(
                    mUv.mUserOffsetLgY, -getLgHeight() + lgScrHalfHeight, lgEps);
        }
    }

    private void invalidateView() {
        if (mView != null) {
            mView.invalidate();
        }
    }

    /**
     * resetScale can throw a NullPointerException before the first size callback, because mLdh is
     * still unset. In that case drawing skips the user matrix until sizes exist.
     */
    private boolean checkUserFields() {
        if (!mUv.mAreUserFieldsSet) {
            try {
                resetScale();
                mUv.mAreUserFieldsSet = true;
            } catch (NullPointerException e) {
                return false;
            }
        }
        return true;
    }

    private int getLgWidth() {
        return mSize.w;
    }

    private int getLgHeight() {
        return mSize.h;
    }

    private float getCenterX() {
        return mSv.mPxWidth / 2;
    }

    private float getCenterY() {
        // The bar offset is added inside getPxHeightT and then subtracted again, which shifts the
        // center upward by half the bar offset.
        return mSv.getPxHeightT() / 2 - mSv.mBarOffsetY;
    }

    private boolean isLgLandscape() {
        return (mSize.w > mSize.h);
    }

    // ___ SCALE ___

    private float updateTotalScale() {
        // Total scale is the fit-to-view scale times the user scale, for example 0.5 × 2 = 1.
        return mTotalScale = mLdh.getInScale() * mUv.mUserScale;
    }

    private float getTotalScale() {
        return mTotalScale;
    }

    // ___ OFFSETS ___

    /**
     * Calculates {@link #mPxOffsetXOfUserOffset} and returns it.
     */
    private float updatePxOffsetXOfUserOffset() {
        float[] vmI = mMv.mInValues;
        mPxOffsetXOfUserOffset = getLinPxOffsetOfUserOffsetValues(
                vmI[0], vmI[1], mLdh.getLgWidthT());
        return mPxOffsetXOfUserOffset;
    }

    /**
     * Returns px x offset of user offset.
     */
    private float getPxOffsetXOfUserOffset() {
        return mPxOffsetXOfUserOffset;
    }

    /**
     * Calculates {@link #mPxOffsetYOfUserOffset} and returns it.
     */
    private float updatePxOffsetYOfUserOffset() {
        float[] vmI = mMv.mInValues;
        mPxOffsetYOfUserOffset = getLinPxOffsetOfUserOffsetValues(
                vmI[3], vmI[4], mLdh.getLgHeightT());
        return mPxOffsetYOfUserOffset;
    }

    /**
     * Returns px y offset of user offset.
     */
    private float getPxOffsetYOfUserOffset() {
        return mPxOffsetYOfUserOffset;
    }

    // ___ MATRIX ___

    private void updateTotalMatrixValues() {
        float[] inV = mMv.mInValues;
        float[] localV = mMv.mTotalValues;

        float userPxOffX = getPxOffsetXOfUserOffset();
        float userPxOffY = getPxOffsetYOfUserOffset();

        // Total matrix is the in matrix scaled by user scale and moved by user px offsets,
        // its inverse is kept for converting px coords back to lg coords
        localV[0] = inV[0] * mUv.mUserScale;
        localV[1] = inV[1] * mUv.mUserScale;
        localV[2] = inV[2] + userPxOffX;
        localV[3] = inV[3] * mUv.mUserScale;
        localV[4] = inV[4] * mUv.mUserScale;
        localV[5] = inV[5] + userPxOffY;
        localV[8] = 1f;
        mMatrix.setValues(localV);
        // mMatrix is used here only as scratch space for inverting; the draw listener resets it
        // before each use.
        mMatrix.invert(mMatrix);
        mMatrix.getValues(mMv.mInverseValues);
    }

    // ___ SIZE UPDATING ___

    private void updateSizeFields() {
        // When the lg bitmap and the view have different orientations, the Perp helper swaps lg
        // width and height so the bitmap is fitted rotated.
        boolean isTransposed = mSv.isViewLandscape() != isLgLandscape(); // lg and view orientations differ
        mLdh = isTransposed ?
                new LgDeviceHelperPerp(mSize, mSv) :
                new LgDeviceHelperPara(mSize, mSv);
        updateOrientHelper();
        // mOh must be initialized with the new mLdh first, because the in matrix is read from it.
        mOh.updateInMatrixValues(mMv.mInValues);
        // On the first size change the user values are reset to the centered default. Later size
        // changes keep the user's current scale and offset.
        if (mUv.mAreUserFieldsSet) {
            updateUserFields();
        } else {
            resetScale();
        }
    }

    private static final Class<IOrHelper>[] msOhClasses = new Class[] {
            OrHelper0.class,
            OrHelper1.class,
            OrHelper2.class,
            OrHelper3.class
    };

    private IOrHelper mOh;

    private void updateOrientHelper() {
        int rotationIndex = mRotationIndex;
        int viewPortrait = mSv.isViewLandscape() ? 0 : 1;
        int[] lgFactors = isLgLandscape() ? new int[] {
                -1, 0
        } : new int[] {
                0, 1
        };
        // Picks one of the four OrHelper classes from the lg rotation index, whether the lg size
        // is landscape and whether the view is landscape. The result can come out negative or
        // above 3.
        int oi = rotationIndex + lgFactors[0] * (rotationIndex % 2)
                + lgFactors[1] * (rotationIndex % 2 - 1) + viewPortrait;
        // With oi = -1 this gives (3) % 4 = 3, so the index always lands in 0..3 for the
        // msOhClasses lookup.
        oi = (oi + 4) % 4; // keep the index non-negative
        if (mOhs[oi] == null) {
            try {
                // Helpers are built once per index with reflection and then reused. That needs
                // each class to be public with a no-argument constructor.
                mOhs[oi] = msOhClasses[oi].newInstance();
            } catch (InstantiationException ie) {
                Log.w(ie);
                throw new LGRuntimeException("Exception was catched. But it may not be catched ever", ie);
            } catch (IllegalAccessException pe) {
                Log.w(pe);
                throw new LGRuntimeException("Exception was catched. But it may not be catched ever", pe);
            }
        }
        mOh = mOhs[oi];
        mOh.init(mLdh);
    }

    private void updateUserFields() {
        updateTotalScale();
        updatePxOffsetXOfUserOffset();
        updatePxOffsetYOfUserOffset();
        updateTotalMatrixValues();
    }

    // ___ STATIC ___

    private static float approximate(float target, float to, float epsilon) {
        return Math.abs(target - to) <= epsilon ? to : target;
    }

    private static float getBetween(float coord, float min, float max) {
        return Math.min(Math.max(coord, min), max);
    }

    /**
     * @param koeffX in matrix value for the user x offset
     * @param koeffY in matrix value for the user y offset
     * @param size lg size along the computed axis
     */
    private float getLinPxOffsetOfUserOffsetValues(float koeffX, float koeffY, float size) {
        float half = size / 2;
        // Maps the user offset, scaled and shifted by half the size, through the in-matrix
        // coefficients to get a pixel offset.
        return (mUv.mUserOffsetLgX * mUv.mUserScale + half) * koeffX
                + (mUv.mUserOffsetLgY * mUv.mUserScale + half) * koeffY;
    }

    private interface IOrHelper {

        /**
         * @see LgDeviceHelper
         */
        void init(ILgDeviceHelper lgDeviceHelper);

        /**
         * Does the first step (3x3 matrix) in getting total matrix.
         *
         * @param outArray array to fill
         */
        void updateInMatrixValues(float[] outArray);
    }

    private interface ILgDeviceHelper {

        int getLgWidthT();

        int getLgHeightT();

        /**
         * Scale to fit image into view
         */
        float getInScale();

        /**
         * Offsets to place image into center of view
         */
        float getInOffsetX();

        float getInOffsetY();
    }

    private static abstract class LgDeviceHelper implements ILgDeviceHelper {

        private ScreenValues mSv;
        protected InAppDataJava.Size mSize;


        public LgDeviceHelper(InAppDataJava.Size size, ScreenValues sv) {
            mSize = size;
            mSv = sv;

            updateInScale();
            updateInOffsetX();
            updateInOffsetY();
        }

        @Override
        public float getInScale() {
            return mInScale;
        }

        @Override
        public float getInOffsetX() {
            return mInOffsetX;
        }

        @Override
        public float getInOffsetY() {
            return mInOffsetY;
        }

        /**
         * Scale to fit image into view
         */
        private float mInScale;

        /**
         * Offsets to place image into center of view
         */
        private float mInOffsetX;

        private float mInOffsetY;

        private float updateInScale() {
            // Fits the bitmap into the view. For a 400×300 view and a 200×100 lg the scale is
            // min(2, 3) = 2.
            float scale = Math.min(mSv.getPxWidthT() / getLgWidthT(), mSv.getPxHeightT()
                    / getLgHeightT());
            return mInScale = scale;
        }

        private float updateInOffsetX() {
            // Centers the scaled width inside the view: (400 − 200·2)/2 = 0.
            float offsetX = (mSv.mPxWidth - getLgWidthT() * getInScale()) / 2;
            return mInOffsetX = offsetX;
        }

        private float updateInOffsetY() {
            float offsetY = (mSv.getPxHeightT() - getLgHeightT() * getInScale()) / 2 - mSv.mBarOffsetY;
            return mInOffsetY = offsetY;
        }
    }

    private static class LgDeviceHelperPara extends LgDeviceHelper {
        public LgDeviceHelperPara(InAppDataJava.Size plgSize, ScreenValues screenValues) {
            super(plgSize, screenValues);
        }

        @Override
        public int getLgWidthT() {
            return mSize.w;
        }

        @Override
        public int getLgHeightT() {
            return mSize.h;
        }
    }

    private static class LgDeviceHelperPerp extends LgDeviceHelper {
        public LgDeviceHelperPerp(InAppDataJava.Size lgSize, ScreenValues screenValues) {
            super(lgSize, screenValues);
        }

        @Override
        public int getLgWidthT() {
            return mSize.h;
        }

        @Override
        public int getLgHeightT() {
            return mSize.w;
        }
    }

    private static class MatrixValues {
        private float[] mInValues = new float[9];
        private float[] mTotalValues = new float[9];
        private float[] mInverseValues = new float[9];
    }

    /** Helper for matrix */
    private static abstract class OrHelper implements IOrHelper {
        protected ILgDeviceHelper mLdh;

        @Override
        public void init(ILgDeviceHelper lgDeviceHelper) {
            mLdh = lgDeviceHelper;
        }
    }

    /**
     * No rotation
     */
    public static class OrHelper0 extends OrHelper {
        @Override
        public void updateInMatrixValues(float[] in) {
            // Scale
            float scale = mLdh.getInScale();
            // Offsets
            float offsetX = mLdh.getInOffsetX();
            float offsetY = mLdh.getInOffsetY();

            in[0] = scale;
            in[1] = 0;
            in[2] = offsetX;
            in[3] = 0;
            in[4] = scale;
            in[5] = offsetY;
            // Sets in[6] to the scale, which leaves the matrix's perspective row non-standard, and
            // changeMatrix never copies index 6 into the drawn matrix.
            in[6] = scale;
        }
    }

    /**
     * Rotation by 90 degrees
     */
    public static class OrHelper1 extends OrHelper {

        @Override
        public void updateInMatrixValues(float[] in) {
            int lgWidthT = mLdh.getLgWidthT();

            // Scale
            float scale = mLdh.getInScale();
            // Offsets
            float offsetX = mLdh.getInOffsetX();
            float offsetY = mLdh.getInOffsetY();

            in[0] = 0;
            in[1] = -scale;
            // Rotating by 90° maps x to negative pixel x, so a width is added to bring it back
            // into view.
            in[2] = scale * lgWidthT + offsetX;
            in[3] = scale;
            in[4] = 0;
            in[5] = offsetY;
            in[6] = scale;
        }
    }

    /**
     * Rotation by 180 degrees
     */
    public static class OrHelper2 extends OrHelper {

        @Override
        public void updateInMatrixValues(float[] in) {
            int lgWidthT = mLdh.getLgWidthT();
            int lgHeightT = mLdh.getLgHeightT();

            // Scale
            float scale = mLdh.getInScale();
            // Offsets
            float offsetX = mLdh.getInOffsetX();
            float offsetY = mLdh.getInOffsetY();

            in[0] = -scale;
            in[1] = 0;
            // A 180° flip negates both axes, so both widths are added back as offsets.
            in[2] = scale * lgWidthT + offsetX;
            in[3] = 0;
            in[4] = -scale;
            in[5] = scale * lgHeightT + offsetY;
            in[6] = scale;
        }
    }

    /**
     * Rotation by 270 degrees
     */
    public static class OrHelper3 extends OrHelper {

        @Override
        public void updateInMatrixValues(float[] in) {
            int lgHeightT = mLdh.getLgHeightT();

            // Scale
            float scale = mLdh.getInScale();
            // Offsets
            float offsetX = mLdh.getInOffsetX();
            float offsetY = mLdh.getInOffsetY();

            in[0] = 0;
            in[1] = scale;
            in[2] = offsetX;
            in[3] = -scale;
            in[4] = 0;
            // A 270° rotation negates pixel y, so the height is added back as an offset.
            in[5] = scale * lgHeightT + offsetY;
            in[6] = scale;
        }
    }

    /**
     * Parameters of main screen in pixels
     */
    private static class ScreenValues {
        /** Px width and height of the view. */
        private float mPxWidth;
        private float mPxHeight;

        /** Bar offset */
        private float mBarOffsetY;

        public boolean isViewLandscape() {
            return mPxWidth > mPxHeight;
        }

        /**
         * Px width of the view.
         */
        private float getPxWidthT() {
            return mPxWidth;
        }

        /**
         * Px height of the view including the bar offset.
         */
        private float getPxHeightT() {
            return mPxHeight + mBarOffsetY;
        }
    }

    /**
     * User specific values
     */
    private static class UserValues {
        /** Whether the user values were initialized. */
        private boolean mAreUserFieldsSet = false;

        /** User scale. */
        private float mUserScale = MIN_SCALE;
        /**
         * User offsets in lg coords.
         */
        private float mUserOffsetLgX;
        private float mUserOffsetLgY;

    }

    @Nonnull
    private INistener<CustomView.Params> mpSizeListener = new INistener<CustomView.Params>() {
        @Override
        public void handle(@Nonnull CustomView.Params param) {
            // Every view resize recomputes the helpers and matrices.
            mSv.mPxWidth = param.width;
            mSv.mPxHeight = param.height;
            updateSizeFields();
        }
    };

    private INistener<CustomView.Params> mpDrawListener = new INistener<CustomView.Params>() {
        @Override
        public void handle(@Nonnull CustomView.Params param) {
            Canvas canvas = param.canvas;
            canvas.save();

            // Set matrix
            Matrix matrix = mMatrix;
            // The matrix starts from identity. Offsets are added onto the identity values, which
            // are 0, so the result equals mTotalValues.
            matrix.reset();
            matrix.getValues(mDrawValues);
            changeMatrix(mDrawValues, mMv.mTotalValues);
            matrix.setValues(mDrawValues);
            canvas.concat(matrix);

            clipLgArea(canvas);

            // Draw
            if (mLGCanvasSource != null) {
                mLGCanvasSource.drawOnCanvas(canvas);
            }

            canvas.restore();
        }

        private void clipLgArea(Canvas canvas) {
            float left = 0;
            float top = 0;
            float right = getLgWidth();
            float bottom = getLgHeight();
            // Drawing is clipped to the lg bounds in lg coordinates, because the matrix is already
            // applied to the canvas.
            canvas.clipRect(left, top, right, bottom);
        }

        /**
         * Copies scale values and adds offsets from the total matrix values
         */
        private void changeMatrix(float[] outValues, float[] inValues) {
            if (checkUserFields()) {
                // Set them directly
                outValues[0] = inValues[0];
                outValues[1] = inValues[1];
                outValues[2] += inValues[2];
                outValues[3] = inValues[3];
                outValues[4] = inValues[4];
                outValues[5] += inValues[5];
            }
        }
    };

    private IListener<Object> mpScaleListener = new IListener<Object>() {
        @Override
        public void handle(@Nullable Object obj) {
            if (obj instanceof ITouchListener.ScaleParam) {
                ITouchListener.ScaleParam param = (ITouchListener.ScaleParam) obj;
                // Pinch factors multiply onto the current user scale. Limits are not applied here;
                // checkScaleLimits handles that.
                scaleWithFixPointPx(mUv.mUserScale * param.scaleFactor,
                        param.x,
                        param.y,
                        param.dX,
                        param.dY);
            }
        }
    };

}
