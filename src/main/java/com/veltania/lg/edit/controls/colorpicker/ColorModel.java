/*
 * Holds a colour as HSV plus a separate alpha of 0..255, and converts it to and from packed ARGB
 * ints through android.graphics.Color.
 */
package com.veltania.lg.edit.controls.colorpicker;

import android.graphics.Color;

public class ColorModel {
	
	public ColorModel() { 
	}
	
	public int getJAlpha() {
		return this.mJAlpha;
	}
	
	public float getHue() {
		return this.mHue;
	}
	
	public float getVal() {
		return this.mVal;
	}
	
	public float getSat() {
		return this.mSat;
	}
	
	public void setSat(float value) {
		this.mSat = value;
	}
	
	public void setVal(float value) {
		this.mVal = value;
	}
	
	public void setHue(float value) {
		mHue = value;
	}
	
	public void setJAlpha(int value) {
		mJAlpha  = value;
	}
	
	public int getAJColor() {
		return Color.HSVToColor(mJAlpha, new float[] {mHue, mSat, mVal});
	}
	
	/**
	 * Ignores the stored alpha, so the result is always opaque; getHueColor uses full saturation
	 * and value to give the pure hue.
	 */
	public int getRGBOnly() {
		return Color.HSVToColor(new float[] {mHue, mSat, mVal});
	}
	
	public int getHueColor() {
		return Color.HSVToColor(new float[] {mHue, 1, 1});
	}

	/**
	 * E.g. 0x80FF0000 gives alpha 128, hue 0, saturation 1 and value 1; setRGBOnly on its own
	 * leaves alpha unchanged.
	 */
	public void setAJColor(int color) {
		final int alpha = Color.alpha(color);
		mJAlpha = alpha;
		setRGBOnly(color);
	}
	
	public void setRGBOnly(int color) {
		final int red = Color.red(color);
		final int blue = Color.blue(color);
		final int green = Color.green(color);
		float[] hsv = new float[3];
		Color.RGBToHSV(red, green, blue, hsv);
		mHue = hsv[0];
		mSat = hsv[1];
		mVal = hsv[2]; 
	}

	/**
	 * The defaults give opaque black.
	 */
	private float mHue = 360;
	private float mSat = 0;
	private float mVal = 0;
	private int mJAlpha = 255;
}
