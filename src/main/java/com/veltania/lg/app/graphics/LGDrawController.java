/*
 * Keeps the affine transform between LG coordinates and view pixels for a CustomView, and draws an
 * ILGCanvas through it. The view's size callback fills ScreenValues and calls updateSizeFields.
 * That picks a parallel or perpendicular device helper, which gives the fit scale and centring
 * offsets, and an orientation helper, which writes the base matrix into mInValues; it then
 * recomputes the user fields. User zoom and pan live in UserValues as a scale and an LG offset,
 * and updateUserFields combines them with the base matrix into mTotalValues and its inverse. The
 * draw callback applies mTotalValues and clips to the LG rectangle, while fixCoords and
 * getPxCoordsByLgCoords convert points with the inverse and forward matrices.
 */
package com.veltania.lg.app.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.veltania.lg.app.storage.ILg;
import com.veltania.lg.app.touch.ITouchListener;
import com.veltania.lg.edit.EditorTouchListener;
import com.veltania.tools.CustomView;
import com.veltania.tools.errors.LGRuntimeException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class LGDrawController implements EditorTouchListener.IConverter {
	
	/**
	 * View pixel size, written by the size callback and shared by reference with each device
	 * helper, which reads it only in its constructor.
	 */
	private ScreenValues mSv = new ScreenValues();
	private ILg mSize;
	private CustomView mView;
	private UserValues mUv = new UserValues();
	private MatrixValues mMv = new MatrixValues();
	/**
	 * Rebuilt on each size update and null until the first one, so updateTotalScale throws
	 * NullPointerException before then; checkUserFields catches that.
	 */
	private ILgDeviceHelper mLdh;
	private IOrHelper mOh;
	/**
	 * Orientation helpers indexed 0 to 3 by updateOrientHelper; each needs an accessible
	 * no-argument constructor because it is created with newInstance.
	 */
	private static final Class<IOrHelper>[] msOhClasses = new Class[] {
		OrHelper0.class,
		OrHelper1.class,
		OrHelper2.class,
		OrHelper3.class,
	}; 
	/**
	 * Lazily filled cache holding one helper instance per index.
	 */
	private IOrHelper[] mOhs = new IOrHelper[msOhClasses.length];
	private float mTotalScale;
	@Nullable private ILGCanvas mLGCanvasSource;
	private static final float MIN_SCALE = 1.f;
	private static final float MAX_SCALE = 4.f;
	/**
	 * Snap distance in view pixels; fixOffsetParams converts it to LG units by dividing by the
	 * total scale.
	 */
	private static final int BORDER_PX_SENSITIVE = 15;
	/**
	 * Pixel translation contributed by the user offset, added to the base translation in
	 * updateTotalMatrixValues.
	 */
	private float mPxOffsetXOfUserOffset;
	private float mPxOffsetYOfUserOffset;
	/**
	 * Scratch storage reused on every draw. mMatrix is also scratch for the inversion in
	 * updateTotalMatrixValues, which does no harm because the draw callback resets it first.
	 */
	private float[] mDrawValues = new float[9];
	private Matrix mMatrix = new Matrix();
	@Nonnull
	private Listeners.INistener<CustomView.Params> mpSizeListener = new Listeners.INistener<CustomView.Params>() {
		@Override
		public void handle(@Nonnull final CustomView.Params viewParams) {
			mSv.mPxWidth = viewParams.width;
			mSv.mPxHeight = viewParams.height;
			// Any size change rebuilds the helpers and matrices from the new pixel size.
			updateSizeFields();
		}		
	};

	private Listeners.INistener<CustomView.Params> mpDrawListener = new Listeners.INistener<CustomView.Params>() {
		@Override
		public void handle(@Nonnull final  CustomView.Params viewParams) {
			final Canvas canvas = viewParams.canvas;
			canvas.save();
			Matrix m = mMatrix;
			// Starting from identity, changeMatrix copies the linear part and adds the translation
			// of mTotalValues, so the canvas gets the total matrix; if the user fields cannot be
			// set yet, the identity stays.
			m.reset();
			m.getValues(mDrawValues);
			changeMatrix(mDrawValues, mMv.mTotalValues);
			m.setValues(mDrawValues);
			canvas.concat(m);
			// The clip is set after concat, so it is in LG coordinates: 0 to width by 0 to height
			// of mSize.
			clipLgArea(canvas);
			if(mLGCanvasSource != null ) {
				mLGCanvasSource.drawOnCanvas(canvas);
			}
			canvas.restore();
		}
		
		private void clipLgArea(@Nonnull final Canvas canvas) {
			final float left = 0;
			final float top = 0;
			final float right = getLgWidth();
			final float bottom = getLgHeight();
			canvas.clipRect(left, top, right, bottom);
		} 

		private void changeMatrix(@Nonnull final float[] v, @Nonnull final float[] mv) {
			// Runs resetScale lazily the first time and returns false if that throws
			// NullPointerException, as happens while mLdh is still null before the first size
			// callback.
			final boolean areUserFieldsSet = checkUserFields();
			if (areUserFieldsSet) { 
				v[Matrix.MSCALE_X] = mv[Matrix.MSCALE_X];
				v[Matrix.MSKEW_X] = mv[Matrix.MSKEW_X];
				v[Matrix.MTRANS_X] += mv[Matrix.MTRANS_X];
				v[Matrix.MSKEW_Y] = mv[Matrix.MSKEW_Y];
				v[Matrix.MSCALE_Y] = mv[Matrix.MSCALE_Y];
				v[Matrix.MTRANS_Y] += mv[Matrix.MTRANS_Y];
			}
		}
	};
	
	@Nonnull
	private Listeners.IListener<Object> mpScaleListener = new Listeners.IListener<Object>() {
		@Override
		public void handle(@Nullable Object object) {
			if(object instanceof ITouchListener.ScaleParam) {
				final ITouchListener.ScaleParam param = (ITouchListener.ScaleParam) object;
				// The gesture factor is relative, so it is multiplied by the current user scale to
				// get the absolute target; x, y is the focal point and dX, dY the pan made at the
				// same time.
				LGDrawController.this.scaleWithFixPointPx(param.scaleFactor * mUv.mUserScale, param.x, param.y, param.dX, param.dY);
			}
		}
	};

	@Nonnull
	public Listeners.IListener<Object> getScaleListener() {
		return mpScaleListener;
	}
    
	/**
	 * Registers both view callbacks; nothing is computed until the view reports its size.
	 */
	public LGDrawController(ILg size, CustomView view) {
		mSize = size;
		mView = view;
		view.setSizeHandler(true, false, mpSizeListener);
		view.setOnDrawListener(mpDrawListener);
	}
	
	public void setLgCanvasSource(@Nullable ILGCanvas lgCanvasSource) {
		mLGCanvasSource = lgCanvasSource;
	}

	/**
	 * Replacing the LG rebuilds the helpers and matrices; once the user fields are set, the old
	 * user scale and offset are kept as they are.
	 */
	public void setSize(ILg size) {
		mSize = size;
		updateSizeFields();
	}
	
	/**
	 * Sets an absolute user scale around the view centre. The offset is clamped into the LG and
	 * snapped to the centre only when the scale is exactly MIN_SCALE, then the matrices are
	 * rebuilt and the view redrawn. The scale itself is not limited here; checkScaleLimits does
	 * that.
	 */
	public void scaleWithFixCenterPoint(final float targetUserScale) {
		mUv.mUserScale = targetUserScale;
		fixOffsetParams(mUv.mUserScale == MIN_SCALE);
		updateUserFields();
		invalidateView();		
	}

	/**
	 * Keeps the view point fixX, fixY in place while scaling. Example: centre (540, 960), fix
	 * point (340, 960), scale 1 to 2: the centre-to-fix vector of 200 doubles to 400, so the
	 * centre must move 200 px at the new scale. Dividing by the ratio gives 100, because
	 * scaleWithDelta converts with the current inverse matrix while the offset is later multiplied
	 * by the new scale. The gesture pan dX, dY is added unchanged.
	 */
	public void scaleWithFixPointPx(final float targetUserScale, final float fixX, final float fixY, final float dX, final float dY) {
		float cX = getCenterX();
		float cY = getCenterY();
		float scaleKoeff = targetUserScale / mUv.mUserScale;
		float vectorCX = cX - fixX;
		float vectorCY = cY - fixY;
		float targetVectorCX = vectorCX * scaleKoeff;
		float targetVectorCY = vectorCY * scaleKoeff;
		float targetDCX = targetVectorCX - vectorCX;
		float targetDCY = targetVectorCY - vectorCY;
		float dCX = targetDCX / scaleKoeff;
		float dCY = targetDCY / scaleKoeff;
		scaleWithDelta(targetUserScale, dCX + dX, dCY + dY);
	}

	public void scaleWithCenterPointPx(final float scale, final float centerX, final float centerY) {
		float cX = getCenterX();
		float cY = getCenterY();
		// A positive delta moves the image that way, so the point moves by centre minus point.
		float dX = cX - centerX;
		float dY = cY - centerY;
		scaleWithDelta(scale, dX, dY);
	}

	/**
	 * True once the user scale exceeds 1 or the offset differs from the reset position. The
	 * comparison uses integer halves as resetScale does, so odd sizes still match: width 1001
	 * gives -500 in both.
	 */
	public boolean isMovedScaled() {
		return mUv.mUserScale > MIN_SCALE || 
			mUv.mUserOffsetLgX != -(getLgWidth() / 2) || 
			mUv.mUserOffsetLgY != -(getLgHeight() / 2);
	}
	
	public float getUserScale() {
		return mUv.mUserScale;
	}
	
	public EditorTouchListener.IConverter getConverter() {
		return this;
	}
	
	/**
	 * Converts a view-pixel pan into LG units with only the linear part of the inverse total
	 * matrix, leaving out translation because this is a displacement. It adds the result to the
	 * user offset, then rescales around the centre, which also clamps the offset.
	 */
	public void scaleWithDelta(final float targetUserScale, final float dX, final float dY) {
		float[] v = mMv.mInverseValues;
		float lgDX = v[Matrix.MSCALE_X] * dX + v[Matrix.MSKEW_X] * dY;
		float lgDY = v[Matrix.MSKEW_Y] * dX + v[Matrix.MSCALE_Y] * dY;
		mUv.mUserOffsetLgX += lgDX;
		mUv.mUserOffsetLgY += lgDY;
		scaleWithFixCenterPoint(targetUserScale);
	}
	
	/**
	 * Restores scale 1 and an offset of minus half the LG size by integer division, the position
	 * isMovedScaled treats as unmoved.
	 */
	public void resetScale() {
		mUv.mUserScale = MIN_SCALE;
		mUv.mUserOffsetLgX = -getLgWidth() / 2;
		mUv.mUserOffsetLgY = -getLgHeight() / 2;
		updateUserFields();
		invalidateView();
	}

	/**
	 * Below MIN_SCALE the whole view resets, pan included; above MAX_SCALE the scale is clamped to
	 * 4 around the view centre and the pan is kept.
	 */
	public void checkScaleLimits() {
		if(mUv.mUserScale < MIN_SCALE) {
			resetScale();
		} else if(mUv.mUserScale > MAX_SCALE) {
			scaleWithFixCenterPoint(MAX_SCALE);
		}	
	}

	/**
	 * Maps an LG point to view pixels in place with the total matrix, truncating toward zero.
	 */
	public void getPxCoordsByLgCoords(Point p) {
		int x = p.x;
		int y = p.y;
		float[] v = mMv.mTotalValues;
		p.x = (int) (v[Matrix.MSCALE_X] * x + v[Matrix.MSKEW_X] * y + v[Matrix.MTRANS_X]);
		p.y = (int) (v[Matrix.MSKEW_Y] * x + v[Matrix.MSCALE_Y] * y + v[Matrix.MTRANS_Y]);		
	}
	
	/**
	 * Maps a touch point from view pixels to LG coordinates in place with the inverse total
	 * matrix.
	 */
	@Override
	public void fixCoords(ITouchListener.EventParam event) {
		float x = event.x;
		float y = event.y;
		float[] v = mMv.mInverseValues;
		event.x = v[Matrix.MSCALE_X] * x + v[Matrix.MSKEW_X] * y + v[Matrix.MTRANS_X];
		event.y = v[Matrix.MSKEW_Y] * x + v[Matrix.MSCALE_Y] * y + v[Matrix.MTRANS_Y];		
	}

	/**
	 * Clamps the offset so the LG point under the view centre stays inside the LG. With snapping
	 * on, an offset within BORDER_PX_SENSITIVE of an edge position is moved onto it. Example: LG
	 * width 1000 and total scale 0.96 give a snap distance of about 15.6 LG units, and at user
	 * scale 1 both X snap targets are -500.
	 */
	private void fixOffsetParams(boolean onBorderApproximate) {
		mUv.mUserOffsetLgX = getBetween(mUv.mUserOffsetLgX, -getLgWidth(), 0);
		mUv.mUserOffsetLgY = getBetween(mUv.mUserOffsetLgY, -getLgHeight(), 0);
		if(onBorderApproximate) {
			float lgScrHalfWidth = getLgWidth() / mUv.mUserScale / 2;
			float lgScrHalfHeight = getLgHeight() / mUv.mUserScale / 2;
			float lgEps = BORDER_PX_SENSITIVE / getTotalScale(); 
			mUv.mUserOffsetLgX = approximate(mUv.mUserOffsetLgX, -lgScrHalfWidth, lgEps);
			mUv.mUserOffsetLgX = approximate(mUv.mUserOffsetLgX, -getLgWidth() + lgScrHalfWidth, lgEps);
			mUv.mUserOffsetLgY = approximate(mUv.mUserOffsetLgY, -lgScrHalfHeight, lgEps);
			mUv.mUserOffsetLgY = approximate(mUv.mUserOffsetLgY, -getLgHeight() + lgScrHalfHeight, lgEps);
		}
	}
	
	private void invalidateView() {
		if(mView != null) {
			mView.invalidate();
		}
	}
	
	private boolean checkUserFields() {
		boolean result = true;
		if(!mUv.mAreUserFieldsSet) {
			try {
				resetScale();
				mUv.mAreUserFieldsSet = true;
			} catch(NullPointerException e) {
				result = false;
			}
		}
		return result;
	}
	
	private int getLgWidth() {
		return mSize.getWidth();
	}
	
	private int getLgHeight() {
		return mSize.getHeight();
	}
	
	private float getCenterX() {
		return mSv.mPxWidth  / 2;
	}

	private float getCenterY() {
		// Vertical centre of the visible area: half of the height plus bar offset, minus the bar
		// offset.
		return mSv.getPxHeightT()  / 2 - mSv.mBarOffsetY;
	}
	
	private boolean isLgLandscape() {
		return mSize.getWidth() > mSize.getHeight();
	}
	
	/**
	 * Fit scale times user scale, that is, view pixels per LG unit.
	 */
	private float updateTotalScale() {
		return mTotalScale = mLdh.getInScale() * mUv.mUserScale;
	}
	
	private float getTotalScale() {
		return mTotalScale;
	}

	/**
	 * Pixel translation for one output axis: the base-matrix row coefficients times the user
	 * offset scaled by the user scale, plus half of size. Example: row (0.96, 0), offset -500,
	 * size 1000 gives 0 at scale 1 and 0.96 * (-1000 + 500) = -480 at scale 2.
	 */
	private float getLinPxOffsetOfUserOffsetValues(final float koeffX, final float koeffY, final float size) {
		float delta = size / 2;
		return koeffX * (mUv.mUserOffsetLgX * mUv.mUserScale + delta) + koeffY * (mUv.mUserOffsetLgY * mUv.mUserScale + delta);
	}
	
	private float updatePxOffsetXOfUserOffset() {
		float[] v = mMv.mInValues;
		mPxOffsetXOfUserOffset = getLinPxOffsetOfUserOffsetValues(v[Matrix.MSCALE_X], v[Matrix.MSKEW_X], mLdh.getLgWidthT()); 
		return mPxOffsetXOfUserOffset;
	}

	private float getPxOffsetXOfUserOffset() {
		return mPxOffsetXOfUserOffset;
	}
	
	private float updatePxOffsetYOfUserOffset() {
		float[] v = mMv.mInValues;
		mPxOffsetYOfUserOffset = getLinPxOffsetOfUserOffsetValues(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_Y], mLdh.getLgHeightT());
		return mPxOffsetYOfUserOffset;
	}

	private float getPxOffsetYOfUserOffset() {
		return mPxOffsetYOfUserOffset;
	}
	
	/**
	 * The linear part is the base part times the user scale, and the translation is the base
	 * translation plus the user pixel offset. Both pixel offsets must already be updated. The
	 * inverse is recomputed right after, so fixCoords and scaleWithDelta stay in step with the
	 * forward matrix.
	 */
	private void updateTotalMatrixValues() {
		final float[] inV = mMv.mInValues;
		final float[] v = mMv.mTotalValues;
		final float userPxOffX = getPxOffsetXOfUserOffset();
		final float userPxOffY = getPxOffsetYOfUserOffset();
		v[Matrix.MSCALE_X] = inV[Matrix.MSCALE_X] * mUv.mUserScale;
		v[Matrix.MSKEW_X] = inV[Matrix.MSKEW_X] * mUv.mUserScale;
		v[Matrix.MTRANS_X] = inV[Matrix.MTRANS_X] + userPxOffX;
		v[Matrix.MSKEW_Y] = inV[Matrix.MSKEW_Y] * mUv.mUserScale;
		v[Matrix.MSCALE_Y] = inV[Matrix.MSCALE_Y] * mUv.mUserScale;
		v[Matrix.MTRANS_Y] = inV[Matrix.MTRANS_Y] + userPxOffY;
		v[Matrix.MPERSP_2] = 1;
		mMatrix.setValues(v);
		mMatrix.invert(mMatrix);
		mMatrix.getValues(mMv.mInverseValues);
	}
	
	private void updateSizeFields() {
		// The LG and the view differ in orientation exactly when one is landscape and the other
		// not; then the perpendicular helper swaps the LG dimensions used for fitting.
		boolean isTransposed = mSv.isViewLandscape() ^ isLgLandscape();
		mLdh = isTransposed ?
				new LgDeviceHelperPerp(mSize, mSv) :
				new LgDeviceHelperPara(mSize, mSv);
		// Order matters: the orientation helper must get the new device helper before it writes
		// mInValues, and the user fields read mInValues.
		updateOrientHelper();		
		mOh.updateInMatrixValues(mMv.mInValues);
		if(mUv.mAreUserFieldsSet) {
			updateUserFields();
		} else {
			resetScale();
		}
	}

	// Picks the orientation helper from the LG rotation and the LG and view orientations
	private void updateOrientHelper() {
		int rotatInd = mSize.getRotationIndex();
		int ohInd = 
				rotatInd
				+ (isLgLandscape() ? -(rotatInd % 2) : rotatInd % 2 - 1)
				+ (mSv.isViewLandscape() ? 0 : 1);
		// Adding the length before the modulo maps results from -4 upward into 0 to 3. For
		// example, rotation 0 with a portrait LG and landscape view gives 0 - 1 + 0 = -1, so
		// OrHelper3; rotation 1 with a portrait LG and portrait view gives 1 + 0 + 1 = 2.
		ohInd = (ohInd + msOhClasses.length) % msOhClasses.length;
		if(mOhs[ohInd] == null) {
			try {
				mOhs[ohInd] = msOhClasses[ohInd].newInstance();
			} catch (final InstantiationException e) {
				Log.w(getClass(), e);
				throw new LGRuntimeException("Exception was catched. But it may not be catched ever", e);
			} catch (final IllegalAccessException e) {
				Log.w(getClass(), e);
				throw new LGRuntimeException("Exception was catched. But it may not be catched ever", e);
			}
		}
		mOh = mOhs[ohInd];
		// Cached helpers are reinitialised on every size update so they use the new device helper.
		mOh.init(mLdh);
	}
	
	
	/**
	 * The pixel offsets must be computed before updateTotalMatrixValues reads them.
	 */
	private void updateUserFields() {
		updateTotalScale();
		updatePxOffsetXOfUserOffset();
		updatePxOffsetYOfUserOffset();
		updateTotalMatrixValues();
	}
	
	private static float getBetween(final float value, final float leftValue, final float rightValue) {
		float result = Math.min(Math.max(value, leftValue), rightValue);
		return result;
	}
	
	/**
	 * Snaps value to approxPoint when it is within epselon, inclusive; otherwise value is returned
	 * unchanged.
	 */
	private static float approximate(final float value, final float approxPoint, final float epselon) {
		float result = Math.abs(value - approxPoint) <= epselon ? approxPoint : value;
		return result;
	}
	
    private static abstract class OrHelper implements IOrHelper {
		protected ILgDeviceHelper mLdh;
		@Override
		public void init(@Nonnull final ILgDeviceHelper ldh) {
			mLdh = ldh;
		}
    }

    private static interface IOrHelper {
		public void init(@Nonnull final ILgDeviceHelper ldh);	
		public void updateInMatrixValues(float[] v);
    }
    
    /**
     * No rotation: a uniform fit scale plus the centring offsets.
     */
    public static class OrHelper0 extends OrHelper {
		
		@Override
		public void updateInMatrixValues(final float[]  v) {
			float scale = mLdh.getInScale();
			float dX = mLdh.getInOffsetX();
			float dY = mLdh.getInOffsetY();
			v[Matrix.MSCALE_X] = scale;
			v[Matrix.MSKEW_X] = 0;
			v[Matrix.MTRANS_X] = dX;
			v[Matrix.MSKEW_Y] = 0;
			v[Matrix.MSCALE_Y] = scale;
			v[Matrix.MTRANS_Y] = dY;
			v[Matrix.MPERSP_0] = scale;
		}
		
	} 
    
    /**
     * Quarter turn: x' = dX + scale * (widthT - y) and y' = dY + scale * x.
     */
    public static class OrHelper1 extends OrHelper {
		
		@Override
		public void updateInMatrixValues(final float[]  v) {
			int lgWidthT = mLdh.getLgWidthT();
			float scale = mLdh.getInScale();
			float dX = mLdh.getInOffsetX();
			float dY = mLdh.getInOffsetY();
			v[Matrix.MSCALE_X] = 0;
			v[Matrix.MSKEW_X] = -scale;
			v[Matrix.MTRANS_X] = dX + lgWidthT * scale;
			v[Matrix.MSKEW_Y] = scale;
			v[Matrix.MSCALE_Y] = 0;
			v[Matrix.MTRANS_Y] = dY;
			v[Matrix.MPERSP_0] = scale;
		}
		
	} 
    
    /**
     * Half turn: both axes are flipped and shifted by the transposed size so the LG stays at its
     * fitted position.
     */
    public static class OrHelper2 extends OrHelper {
		
		@Override
		public void updateInMatrixValues(final float[]  v) {
			int lgWidthT = mLdh.getLgWidthT();
			int lgHeightT = mLdh.getLgHeightT();
			float scale = mLdh.getInScale();
			float dX = mLdh.getInOffsetX();
			float dY = mLdh.getInOffsetY();
			v[Matrix.MSCALE_X] = -scale;
			v[Matrix.MSKEW_X] = 0;
			v[Matrix.MTRANS_X] = dX + lgWidthT * scale;
			v[Matrix.MSKEW_Y] = 0;
			v[Matrix.MSCALE_Y] = -scale;
			v[Matrix.MTRANS_Y] = dY + lgHeightT * scale;
			v[Matrix.MPERSP_0] = scale;
		}
		
	} 
    
    /**
     * Three-quarter turn: x' = dX + scale * y and y' = dY + scale * (heightT - x).
     */
    public static class OrHelper3 extends OrHelper {
		
		@Override
		public void updateInMatrixValues(final float[]  v) {
			int lgHeightT = mLdh.getLgHeightT();
			float scale = mLdh.getInScale();
			float dX = mLdh.getInOffsetX();
			float dY = mLdh.getInOffsetY();
			v[Matrix.MSCALE_X] = 0;
			v[Matrix.MSKEW_X] = scale;
			v[Matrix.MTRANS_X] = dX;
			v[Matrix.MSKEW_Y] = -scale;
			v[Matrix.MSCALE_Y] = 0;
			v[Matrix.MTRANS_Y] = dY + lgHeightT * scale;
			v[Matrix.MPERSP_0] = scale;
		}
		
	} 
    
    private static class ScreenValues {
		private float mPxWidth;
		private float mPxHeight;
		private float mBarOffsetY;
		
		private float getPxWidthT() {
			return mPxWidth;
		}
		
		private float getPxHeightT() {
			return mPxHeight + mBarOffsetY;
		}
		
		public boolean isViewLandscape() {
			return mPxWidth > mPxHeight;
		}
    }

    /**
     * Computes the fit once in the constructor from the current ScreenValues: the largest scale
     * that fits the possibly swapped LG size into the view, and offsets that centre it. Example:
     * view 1080 x 1920, LG 1000 x 2000 parallel and bar offset 0 give scale min(1.08, 0.96) = 0.96
     * and offsets (1080 - 960) / 2 = 60 and 0. Subclass getters run before the subclass
     * constructor finishes; they read only the inherited mSize, which is already set.
     */
    private static abstract class LgDeviceHelper implements ILgDeviceHelper  {
		protected ILg mSize;
		private ScreenValues mSv;
		private float mInScale;
		private float mInOffsetX;
		private float mInOffsetY;
		
		public LgDeviceHelper(ILg size, ScreenValues sv) {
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
		
		private float updateInScale() {
			return mInScale = Math.min(mSv.getPxWidthT() / getLgWidthT(), mSv.getPxHeightT() / getLgHeightT());
		}
		
		private float updateInOffsetX() {
			return mInOffsetX = (mSv.mPxWidth - getLgWidthT() * getInScale()) / 2;
		}
		
		private float updateInOffsetY() {
			return mInOffsetY = (mSv.getPxHeightT() - getLgHeightT() * getInScale()) / 2 - mSv.mBarOffsetY;
		}
    }

    private static class LgDeviceHelperPara extends LgDeviceHelper {
		public LgDeviceHelperPara(ILg size, ScreenValues sv) {
			super(size, sv);
		}
		
		@Override
		public int getLgWidthT() {
			return mSize.getWidth();
		}

		@Override
		public int getLgHeightT() {
			return mSize.getHeight();
		}
	
    }

    private static class LgDeviceHelperPerp extends LgDeviceHelper {
		public LgDeviceHelperPerp(ILg size, ScreenValues sv) {
			super(size, sv);
		}
		
		@Override
		public int getLgWidthT() {
			return mSize.getHeight();
		}

		@Override
		public int getLgHeightT() {
			return mSize.getWidth();
		}
	
    }
    
    private interface ILgDeviceHelper {
		
		public int getLgWidthT();

		public int getLgHeightT();

		public float getInScale();
		
		public float getInOffsetX();

		public float getInOffsetY();
    }

    /**
     * mAreUserFieldsSet becomes true only through checkUserFields in the draw callback; until then
     * updateSizeFields resets instead of updating.
     */
    private static class UserValues {
		private boolean mAreUserFieldsSet = false;
		private float mUserScale = MIN_SCALE;
		private float mUserOffsetLgX;
		private float mUserOffsetLgY;
    }
    
    /**
     * The base fit-and-rotate matrix, that base combined with the user scale and offset, and the
     * inverse of the latter, each in the android.graphics.Matrix nine-value order.
     */
    private static class MatrixValues {
		private float[] mInValues = new float[9];
		private float[] mTotalValues = new float[9];
		private float[] mInverseValues = new float[9];
    }
    
}
