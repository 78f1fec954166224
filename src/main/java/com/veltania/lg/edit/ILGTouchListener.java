/*
 * Declares a View touch listener with an attached controller that receives each gesture as
 * separate down, move and up steps.
 */
package com.veltania.lg.edit;

import android.view.View;

import com.veltania.lg.app.touch.ITouchListener;

import javax.annotation.Nonnull;

public interface ILGTouchListener extends View.OnTouchListener {
	
	public interface ITouchController {
		void handleDown(@Nonnull ITouchListener.MotionParam motion);
		void handleMove(@Nonnull ITouchListener.MotionParam motion);
		void handleUp(@Nonnull ITouchListener.MotionParam motion);
	}
	
	public void setActionController(ITouchController controller);
}
