/*
 * Works like the pressure brush controller but ignores device pressure. Each recorded point
 * carries a pressure derived from how fast the finger moves: 0 for a stroke's first point, and
 * lower the faster the move. It also exposes undo and redo, which commit any open stroke, call the
 * guide and then dispatch INVALIDATE or MODIFY with an empty rect. Down and move dispatch MODIFY
 * with a dirty rect around the last three points, padded by the brush diameter.
 */
package com.veltania.lg.edit;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.veltania.lg.activities.base.IMode;
import com.veltania.lg.app.storage.model.IPressureMovesAction;
import com.veltania.lg.app.storage.model.PressureBrushAction;
import com.veltania.lg.app.touch.ITouchListener;
import com.veltania.tools.events.Dispatchers;
import com.veltania.tools.events.EventDispatcherNL;

import javax.annotation.Nonnull;

public class PseudoPressureBrushController 
			extends EventDispatcherNL<Rect>
			implements IBrushController {

	@Nonnull
	private Rect mModifyRect = new Rect();
	private Point mPrevPoint = new Point();
	private Point mLastPoint = new Point();
	private Point mCurPoint = new Point();
	
	/**
	 * Sample count, capped at SPEED_COUNT_LIMIT, that weights the running average in mCurSpeed.
	 */
	private float mSpeedKount;
	private float mCurSpeed;
	/**
	 * A negative value marks that the next point starts a stroke; updateSpeed then sets it to 0.
	 */
	private float mPressure = -1.0f;
	
	private IEditorLgGuide mLGGuide;
	private BrushSettings mBrushSettings;
	private IPressureMovesAction mAction;
	
	/**
	 * Pressure falls by 0.2 per pixel per millisecond, so at 5 px/ms or faster it reaches the
	 * 0.001 floor.
	 */
	private static final float SPEED_KOEFF = 0.2f;
	private static final int SPEED_COUNT_LIMIT = 12;
	/**
	 * Times of the latest two points in milliseconds, shifted on each call to callModify.
	 */
	private long mCurTime;
	private long mLastTime;
	
	public PseudoPressureBrushController (IEditorLgGuide lgGuide, BrushSettings settings) {
		super();
		mLGGuide = lgGuide;
		mBrushSettings = settings;
	}
	
	@Nonnull
	private IPressureMovesAction createBrushAction(final int diametr,
			final int lgAlpha,
			final int lgColor) {
		final PressureBrushAction result = new PressureBrushAction();
		result.init(diametr, lgAlpha, lgColor);
		return result;
	}

	@Override
	public void handleDown(@Nonnull  ITouchListener.MotionParam motion) {
		if (mLGGuide != null) {

			finishAction();

			mAction = createBrushAction(
					mBrushSettings.getDiametr(),
					mBrushSettings.getLGAlpha(), mBrushSettings.getLGColor());
			mLGGuide.startAction(mAction);
			// A stroke ended by new settings or a lost up left its last pressure; this one starts at 0.
			mPressure = -1.0f;
					
			callModify((int)motion.x, (int)motion.y);
			
			
			mAction.addCoordinate(motion.x, motion.y, mPressure);
		}
	}
	
	@Override
	public void handleMove(@Nonnull ITouchListener.MotionParam motion) {
		if (mAction != null) {
			callModify((int)motion.x, (int)motion.y);
			mAction.addCoordinate(motion.x, motion.y, mPressure);
		}
	}
	
	@Override
	public void handleUp(@Nonnull ITouchListener.MotionParam motion) {
		if (mAction != null) {

			// The up point reuses the pressure of the last move; no new speed sample is taken.
			mAction.addCoordinate(motion.x, motion.y, mPressure);

			finishAction();
			mLGGuide.clearRedo();
			
			callModify();
			mPressure = -1.0f;
		}
	}
	
	public void undo() {
		// Passes true as the guide's addToRedo flag.
		undo(true);
	}
	
	public void undo (boolean withRedo) {
		finishAction();
		mLGGuide.undo(withRedo);
		callInvalidate();
	}
	
	public void redo() {
		finishAction();
		mLGGuide.redo();
		callModify();
	}
	
	public void onDraw(@Nonnull Canvas canvas) {
		drawOnCanvas(canvas);
	}
	
	@Override
	public void setSettings(BrushSettings value) {
		finishAction();
		mBrushSettings = value;	
	}
	
	@Override
	public BrushSettings getSettings () {
		return mBrushSettings;
	}
	
	public void drawOnCanvas(@Nonnull Canvas canvas) {
	    if (mLGGuide.getCurrentView() != null) {
	    	mLGGuide.getCurrentView().drawOnCanvas(canvas);
	    }
	}
	
	@Override
	protected Class<?> getParamClass() {
		return Rect.class;
	}
	
	private void finishAction() {
		if (mAction != null) {
			mLGGuide.commitLastAction();
			mAction = null;
		}
	}
	
	private void callInvalidate() {
		dispatchEvent(Dispatchers.castToNonnull(IActionController.Events.INVALIDATE), IMode.IModeListener.EMPTY_RECT);
	}
	
	private void callModify() {
		dispatchEvent(Dispatchers.castToNonnull(IActionController.Events.MODIFY), IMode.IModeListener.EMPTY_RECT);
	}
	
	private void callModify (final int x, final int y) {

		// Shifts the time before reading the clock, so dt in updateSpeed spans from the previous
		// point.
		mLastTime = mCurTime;
		mCurTime = System.currentTimeMillis();
		
		mCurPoint.x = x;
		mCurPoint.y = y;
		// Must run before updateBounds, which rotates the point objects so that mLastPoint would
		// then hold the current point.
		updateSpeed();

		updateBounds();
		
		dispatchEvent(Dispatchers.castToNonnull(IActionController.Events.MODIFY), mModifyRect);
		
	}
	
	// Derives a pseudo pressure from the stroke speed: the faster the move, the lower the pressure.
	private void updateSpeed() {
		
		if (mPressure < 0.0f) {
			mPressure = 0.0f;
			return;
		}
		
		final float dx = mCurPoint.x-mLastPoint.x;
		final float dy = mCurPoint.y-mLastPoint.y;
		final float d = (float) Math.sqrt(dx*dx+dy*dy);
		// Two events within the same millisecond are taken as one millisecond apart.
		final float dt = Math.max(mCurTime-mLastTime, 1);
		
		// Speed in pixels per millisecond.
		final float speed = d/dt;
		
		if (mSpeedKount < SPEED_COUNT_LIMIT) {
			mSpeedKount++;
		}
		
		// Example: 10 px in 4 ms is 2.5 px/ms, giving 1 - 2.5*0.2 = 0.5.
		float pressure = 1.0f-speed*SPEED_KOEFF;
		
		if (pressure <= 0.0f) {
			pressure = 0.001f;
		}

		// With the count at its cap of 12, a stored 1.0 and a new 2.5 average to (12*1.0+2.5)/13 ≈
		// 1.12.
		mCurSpeed = (mSpeedKount*mCurSpeed+speed)/(mSpeedKount+1);

		if (pressure > 1.0f) {
			pressure = 1.0f;
		}
		
		mPressure = pressure;
	}

	/**
	 * Uses the same dirty-rect computation as the pressure brush controller: the last three points
	 * padded by the diameter, after which the point objects rotate.
	 */
	private void updateBounds() {
		
		mModifyRect.set(
				mPrevPoint.x, 
				mPrevPoint.y, 
				mPrevPoint.x, 
				mPrevPoint.y);

		mModifyRect.union(mLastPoint.x, mLastPoint.y);
		mModifyRect.union(mCurPoint.x, mCurPoint.y);
		
		int delta = mBrushSettings.getDiametr(); 
		mModifyRect.left -= delta;
		mModifyRect.top -= delta;
		mModifyRect.right += delta;
		mModifyRect.bottom += delta;
		
		final Point tmp = mPrevPoint;
		mPrevPoint = mLastPoint;
		mLastPoint = mCurPoint;
		mCurPoint = tmp;  
	}
}
