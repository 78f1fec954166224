/*
 * Adds brush diameter, color and alpha to a pressure-based stroke. Encoding writes the action id,
 * three fixed-width number fields and then the stroke coordinates. Decoding reads those fields at
 * fixed offsets and passes the rest of the string to the superclass.
 */
package com.veltania.lg.app.storage.model;

import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.EncodingUtils;

import java.util.List;

public class PressureBrushAction extends PressureMovesAction implements IPressureBrushAction {
	private static final long serialVersionUID = 5L;

	private int diametr;
	private int lgColor;
	private int lgAlpha;

	/**
	 * The parameter order is diameter, alpha, color, while the encoding order is diameter, color,
	 * alpha.
	 */
	public void init(int diametr, int lgAlpha, int lgColor)
	{
		this.diametr = diametr;
		this.lgAlpha = lgAlpha;
		this.lgColor = lgColor;
	}

	@Override
	public int getDiametr()
	{
		return diametr;
	}

	@Override
	public int getLGAlpha()
	{
		return lgAlpha;
	}

	@Override
	public int getLGColor()
	{
		return lgColor;
	}

	@Override
	public void appendEncode(ByteBuffer answerBuilder, List<Addon> fileAddons) {
		// A stroke with no points writes nothing at all, not even the action id.
		if (getLength() == 0)
			return;
		answerBuilder.append(getActionId());
		// The fields take 2, 5 and 2 characters, 9 in total, which matches the offsets 3 to 12
		// that decode reads.
		answerBuilder.append(EncodingUtils.convertUIntToString(diametr, 2)).append(EncodingUtils.convertUIntToString(lgColor, 5)).append(EncodingUtils.convertUIntToString(lgAlpha, 2));
		appendEncodeCoords(answerBuilder);
	}

	@Override
	public void appendEncode(StringBuilder answerBuilder, List<Addon> fileAddons) {
		ByteBuffer bb = new ByteBuffer();
		appendEncode(bb, fileAddons);
		// The bytes are turned into a String using the platform's default charset.
		answerBuilder.append(new String(bb.getBytes()));
	}

	@Override
	void decode(String encodedAction, boolean saveEncoded) throws DecodeException {
		// The header needs at least 12 characters: 3 before the fields and 9 for diameter, color
		// and alpha. Shorter input is rejected before any parsing.
		if (encodedAction.length() < 12)
			throw new DecodeException(DecodeException.INCORRECT_ENCODED_STRING, encodedAction);
		int diametr = EncodingUtils.parseInt(encodedAction.substring(3, 5));
		int lgColor = EncodingUtils.parseInt(encodedAction.substring(5, 10));
		int lgAlpha = EncodingUtils.parseInt(encodedAction.substring(10, 12));
		init(diametr, lgAlpha, lgColor);
		super.decode(encodedAction.substring(12), saveEncoded);
	}
}
