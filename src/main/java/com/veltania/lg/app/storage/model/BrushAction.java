/*
 * A brush stroke that adds a diameter, alpha and color to the coordinates kept by MovesAction. The
 * encoded form is the three-character action id, the diameter in two characters, the color in five
 * and the alpha in two, followed by the coordinates. decode reads the same fixed positions and
 * passes the rest to MovesAction. Both appendEncode variants are overridden here, so Action's
 * variant that routes ByteBuffer output through a StringBuilder is not used.
 */
package com.veltania.lg.app.storage.model;

import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.EncodingUtils;

import java.util.List;

public class BrushAction extends MovesAction implements IBrushAction {
    private static final long serialVersionUID = 5L;

    private int diametr;
    private int lgAlpha;
    private int lgColor;

    /**
     * ActionTypes.createAction reaches this constructor by reflection from within the same
     * package.
     */
    protected BrushAction() {
    }

    /**
     * The parameter order is diameter, alpha, color, while the encoding puts color before alpha;
     * decode passes the values in this parameter order.
     */
    public void init(int diametr, int lgAlpha, int lgColor) {
        this.diametr = diametr;
        this.lgAlpha = lgAlpha;
        this.lgColor = lgColor;
    }

    @Override
    public int getDiametr() {
        return diametr;
    }

    @Override
    public int getLGAlpha() {
        return lgAlpha;
    }

    @Override
    public int getLGColor() {
        return lgColor;
    }

    @Override
    public void appendEncode(ByteBuffer answerBuilder, List<Addon> fileAddons) {
        // A stroke whose getLength() is 0 writes nothing, not even its id.
        if (getLength() != 0) {
            answerBuilder.append(getActionId());
            answerBuilder.append(EncodingUtils.convertUIntToString(diametr, 2)).
                    append(EncodingUtils.convertUIntToString(lgColor, 5)).
                    append(EncodingUtils.convertUIntToString(lgAlpha, 2));
            appendEncodeCoords(answerBuilder);
        }
    }

    @Override
    public void appendEncode(StringBuilder answerBuilder, List<Addon> fileAddons) {
        ByteBuffer bb = new ByteBuffer();
        appendEncode(bb, fileAddons);
        // Converting the bytes back with new String(byte[]) uses the platform default charset.
        answerBuilder.append(new String(bb.getBytes()));
    }

    @Override
    void decode(String encodedAction, boolean saveEncoded) throws DecodeException {
        // Twelve is the header size, 3 + 2 + 5 + 2: characters 3–4 hold the diameter, 5–9 the
        // color, 10–11 the alpha, and the coordinates start at 12.
        if (encodedAction.length() < 12) {
            throw new DecodeException(DecodeException.INCORRECT_ENCODED_STRING, encodedAction);
        }
        int diametr = EncodingUtils.parseInt(encodedAction.substring(3, 5));
        int lgColor = EncodingUtils.parseInt(encodedAction.substring(5, 10));
        int lgAlpha = EncodingUtils.parseInt(encodedAction.substring(10, 12));
        init(diametr, lgAlpha, lgColor);
        super.decode(encodedAction.substring(12), saveEncoded);
    }

}
