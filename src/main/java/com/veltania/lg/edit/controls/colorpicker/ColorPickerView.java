/*
 * Inflates the colour picker layout and ties its three picker blocks together through one
 * CPController, which passes colours in and reports them out.
 */
package com.veltania.lg.edit.controls.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.veltania.lg.R;

import org.valterio.tool.events.Listeners;

public class ColorPickerView extends RelativeLayout {
	
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.control_colorpicker, this, true);
		// The layout must contain these three ids as CPBaseBlock subclasses, or the casts fail.
		CPBaseBlock svv = (CPBaseBlock) findViewById(R.id.control_colorpicker_satValView);
		CPBaseBlock hv = (CPBaseBlock) findViewById(R.id.control_colorpicker_hueView);
		CPBaseBlock av = (CPBaseBlock) findViewById(R.id.control_colorpicker_alphaView);
		mController = new CPController(
				new CPBaseBlock[] {
					svv,
					hv,
					av
				}	
		);
	}

	public void setColor(int color) {
		// Sets the colour without calling the colour listener.
		mController.setColor(color);
	}
	
	public void setColorListener(Listeners.IListenerInt listener) {
		mController.setColorListener(listener);
	}

	private CPController mController;
}
