/*
 * Keeps a set of colour picker blocks in step. A change in any block sends that block's model to
 * every block and reports its ARGB value to one optional int listener.
 */
package com.veltania.lg.edit.controls.colorpicker;

import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;

public class CPController {
	
	public CPController(CPBaseBlock[] views) {
		mViews = views;
		for (CPBaseBlock view : mViews) {
			view.setListener(mpColorModelListener);
		}
	}
	
	public void setColorListener(Listeners.IListenerInt listener) {
		mListener = listener;
	}
	
	public void setColor(int color) {
		setColor(color, false);
	}
	
	/**
	 * The isCallback flag decides whether setting a colour from outside also notifies the
	 * listener; the views are refreshed either way, and all of them share one new model.
	 */
	public void setColor(int color, boolean isCallback) {
		ColorModel colorModel = new ColorModel();
		colorModel.setAJColor(color);
		if (isCallback) {
			refreshListener(colorModel);
		}
		refreshViews(colorModel);
	}
	
	private Listeners.IListener<ColorModel> mpColorModelListener = new Listeners.IListener<ColorModel>() {
		
		@Override
		public void handle(@Nullable ColorModel value) {
			refreshListener(value);
			refreshViews(value);
		}
	};
	
	private void refreshViews(ColorModel colorModel) {
		for (CPBaseBlock view : mViews) {
			view.setColorModel(colorModel);
		}
	}
	
	private void refreshListener(ColorModel model) {
		if (mListener != null) {
			mListener.handle(model.getAJColor());
		}
	}

	private Listeners.IListenerInt mListener;
	private CPBaseBlock[] mViews;
}
