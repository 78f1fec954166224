/*
 * Holds one filled rectangle given by position, size, LG color and LG alpha, which are set either
 * by init or by decode. appendEncode writes them after the action id, and getPartialView turns
 * them into a single filled path.
 */
package com.veltania.lg.app.storage.model;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.veltania.lg.app.Values;
import com.veltania.lg.app.graphics.ILGCanvas;
import com.veltania.lg.app.graphics.PathCanvas;
import com.veltania.lg.app.storage.EncodingUtils;

import java.util.List;

public class RectangleAction extends Action{

	private static final long serialVersionUID = 5L;
	
	//rectangle parameters
	private int x, y, width = 100, height = 100;
    private int lgColor = 0;   //LG color
    private int lgAlpha = 100;  //LG alpha
    
    public void init(int x, int y, int width, int height, int lgColor, int lgAlpha){
    	this.x = x;
    	this.y = y;
    	this.width = width;
    	this.height = height;
    	this.lgColor = lgColor;
    	this.lgAlpha = lgAlpha;
    }

    /**
     * Unlike getPartialView, no reordering is done here, so a negative width or height leaves
     * right below left or bottom above top.
     */
    public void fillRect(Rect rect){
    	rect.left = x;
    	rect.top = y;
    	rect.right = x+width;
    	rect.bottom = y+height;
    }
    
    public int getLgColor() {
		return lgColor;
	}
    
    public int getlgAlpha() {
		return lgAlpha;
	}
    
    @Override
    public int getLength() {
    	return 1;
    }
    
    public ILGCanvas getPartialView(int index, float scale){
    	Path path = new Path();
    	// The edges swap when width*scale or height*scale is negative, so the path always runs
    	// from the smaller to the larger coordinate; e.g. x=50, width=-20, scale=1 gives left 30
    	// and right 50.
    	float left = width*scale>=0 ? x : x+width;
    	float top = height*scale>=0 ? y : y+height;
    	float right = width*scale>=0 ? x+width : x;
    	float bottom = height*scale>=0 ? y+height : y;
    	
        path.addRect(left, top, right, bottom, Path.Direction.CW);
    	return new PathCanvas(path, 0, Values.convertLGColorToJColor(lgColor), Values.convertLGAlphaToJAlpha(lgAlpha), Paint.Style.FILL);
    }
    
    @Override
	public void commit() {
		//Every param is given
	}
    
    @Override
	void decode(String encodedString, boolean saveEncoded) throws DecodeException {
		// The last field, alpha, ends at offset 22, so shorter strings are rejected; characters
		// before offset 3 are not read.
		if (encodedString.length() < 22)
			throw new DecodeException(DecodeException.INCORRECT_ENCODED_STRING, encodedString);
		
		x = EncodingUtils.parseInt(encodedString.substring(3, 6));
		y = EncodingUtils.parseInt(encodedString.substring(6, 9));
		
		width = EncodingUtils.parseInt(encodedString.substring(9, 12));
		height = EncodingUtils.parseInt(encodedString.substring(12, 15));
		
		lgColor = EncodingUtils.parseInt(encodedString.substring(15, 20));
		lgAlpha = EncodingUtils.parseInt(encodedString.substring(20, 22));
		
	}
	
	@Override
	public void appendEncode(StringBuilder answerBuilder,
			List<Addon> fileAddons) {
    	answerBuilder.append(getActionId());
    	
    	// The field widths (3,3,3,3,5,2 symbols) must match the substring ranges in decode, or a
    	// saved rectangle would not read back.
    	answerBuilder.append(EncodingUtils.convertUIntToString(x, 3))
	    	.append(EncodingUtils.convertUIntToString(y, 3))
	    	.append(EncodingUtils.convertUIntToString(width, 3))
	    	.append(EncodingUtils.convertUIntToString(height, 3))
	    	.append(EncodingUtils.convertUIntToString(lgColor, 5))
	    	.append(EncodingUtils.convertUIntToString(lgAlpha, 2));
	}
}
