/*
 * Source of actions and frames that Player steps through. It moves to the first and next action
 * and takes a frame index. It reports action length, progress, readiness and the area to redraw,
 * and it supplies the current view to draw.
 */
package com.veltania.lg.play;

import android.graphics.Rect;

import com.veltania.lg.app.graphics.ILGCanvas;

public interface IPlayerLgGuide{
	public void moveToNextAction();

	public boolean moveToFirstAction();

	public IPlayerLg getLg();

	public int getLength(); //длина LG в кадрах

	public int getCurInd(); //номер текущего действия

	boolean isAfterLastAction();

	Rect getInvalidateRect();

	void setFrameIndex(int frameIndex);

	int getCurrentActionLength();

	public ILGCanvas getCurrentView();

	public int getActionsNumber();
	
	public boolean isExternal();

	public boolean isReady();

	public void recycle();

	public void commitAddons();

	public void reset(long lgId);
}
