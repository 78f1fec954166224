/*
 * Turns touch gestures into pressure brush actions recorded through the editor guide. A down
 * commits any open action, then starts a new one with the current diameter, alpha and color and
 * records the point. Moves append points with the device pressure, and an up appends the last
 * point, commits and clears redo. Each down or move dispatches MODIFY with a dirty rect around the
 * last three points, padded by the diameter; an up dispatches MODIFY with an empty rect. Drawing
 * is delegated to the guide's current view.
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

public class PressureBrushController 
			extends EventDispatcherNL<Rect>
			implements IBrushController {

	/**
	 * A single rect is reused for every MODIFY dispatch, so listeners see the same instance each
	 * time.
	 */
	@Nonnull
	private Rect mModifyRect = new Rect();
	/**
	 * The three point objects rotate in updateBounds, so no point is allocated per touch event.
	 */
	private Point mPrevPoint = new Point();
	private Point mLastPoint = new Point();
	private Point mCurPoint = new Point();
	
	private IEditorLgGuide mLGGuide;
	private BrushSettings mBrushSettings;
	private IPressureMovesAction mAction;
	
	public PressureBrushController (IEditorLgGuide lgGuide, BrushSettings settings) {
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
	public void handleDown(@Nonnull ITouchListener.MotionParam motion) {
		// Without a guide no action is started, so mAction stays null and moves and ups are
		// ignored.
		if (mLGGuide != null) {

			finishAction();

			mAction = createBrushAction(
					mBrushSettings.getDiametr(),
					mBrushSettings.getLGAlpha(), mBrushSettings.getLGColor());
			mLGGuide.startAction(mAction);
					
			callModify((int)motion.x, (int)motion.y);
			
			
			mAction.addCoordinate(motion.x, motion.y, motion.pressure);
		}
	}
	
	@Override
	public void handleMove(@Nonnull ITouchListener.MotionParam motion) {
		if (mAction != null) {
			callModify((int)motion.x, (int)motion.y);
			mAction.addCoordinate(motion.x, motion.y, motion.pressure);
		}
	}
	
	@Override
	public void handleUp(@Nonnull ITouchListener.MotionParam motion) {
		if (mAction != null) {

			mAction.addCoordinate(motion.x, motion.y, motion.pressure);

			finishAction();
			mLGGuide.clearRedo();
			
			callModify();
		}
	}
	
	public void onDraw(@Nonnull Canvas canvas) {
		drawOnCanvas(canvas);
	}
	
	@Override
	public void setSettings(BrushSettings value) {
		// Commits an open stroke so that it is not continued with the new values.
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
	
	private void callModify() {
		dispatchEvent(Dispatchers.castToNonnull(IActionController.Events.MODIFY), IMode.IModeListener.EMPTY_RECT);
	}
	
	private void callModify (final int x, final int y) {
		mCurPoint.x = x;
		mCurPoint.y = y;
		
		updateBounds();
		
		dispatchEvent(Dispatchers.castToNonnull(IActionController.Events.MODIFY), mModifyRect);
		
	}

	/**
	 * With prev (10,10), last (20,15), cur (30,12) and diameter 5, the rect (10,10,30,15) grows to
	 * (5,5,35,20). On a stroke's first point, prev and last still hold earlier points.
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
