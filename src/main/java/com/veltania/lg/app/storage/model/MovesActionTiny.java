/*
 * Stores a stroke mostly as its encoded bytes: committed points exist only as an x/y delta string,
 * plus a list of pending points and the last encoded absolute point. commit appends deltas for the
 * pending points to the bytes, measured from that last point, so old data is never re-decoded.
 * iterate decodes the bytes through MovesTool with IterationHandler to replay absolute points,
 * then hands out pending points. decode keeps the given string as the byte form and records its
 * point count and final point, so later commits continue the delta chain.
 */
package com.veltania.lg.app.storage.model;

import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public abstract class MovesActionTiny extends Action implements IIntMovesAction {
	private static final long serialVersionUID = 5L;

	private byte[] mEncoded = new byte[0];
	private List<int[]> mLaterPlaces = new ArrayList<int[]>();
	private int mEncodedLength;
	private int mLastEncodedX, mLastEncodedY;

	@Override
	public int getLength() {
		// mEncodedLength counts points held in the encoded bytes.
		return mEncodedLength + mLaterPlaces.size();
	}

	@Override
	public void addCoordinate(int x, int y)
	{
		mLaterPlaces.add(new int[]{x,y});
	}

	@Override
	public void commit() {
		if (mLaterPlaces.size() == 0)
			return;
		ByteBuffer newEncBuf = new ByteBuffer();
		newEncBuf.append(mEncoded);
		for (int i = 0; i < mLaterPlaces.size(); i++) {
			int x = mLaterPlaces.get(i)[0];
			// mLastEncodedX and mLastEncodedY start at 0, so the first point of a new action is
			// written as its own value.
			int deltaX = x - mLastEncodedX;
			byte[] bytesX = EncodingUtils.convertIntToString(deltaX).getBytes();
			newEncBuf.append(bytesX);
			int y = mLaterPlaces.get(i)[1];
			int deltaY = y - mLastEncodedY;
			byte[] bytesY = EncodingUtils.convertIntToString(deltaY).getBytes();
			newEncBuf.append(bytesY);
			mLastEncodedX = x;
			mLastEncodedY = y;
		}
		mEncoded = newEncBuf.getBytes();
		mEncodedLength += mLaterPlaces.size();
		mLaterPlaces = new ArrayList<int[]>();
	}

	protected void appendEncodeCoords(ByteBuffer answerBuilder)
	{
		// Committing first moves pending points into the encoded bytes, so the output always
		// includes them.
		commit();
		answerBuilder.append(mEncoded);
	}

	protected void iterate(Listeners.IListener<int[]> handler, int framesNumber) {
		String encodedString = EncodingUtils.convertBytesToString(mEncoded);
		IterationHandler ih = new IterationHandler(encodedString, handler, framesNumber);
		try {
			MovesTool.decode(encodedString, ih);
		} catch (DecodeException e) {
			Log.w(getClass(), "Can't decode action coords\nencoded:" + mEncoded, e);
			return;
		}

		// Pending points are used only when the limit goes past the encoded ones. With 4 encoded
		// points, framesNumber 6 and 5 pending points, 2 pending points are handed out. A decode
		// failure returns before any pending point is used.
		if (framesNumber <= mEncodedLength || mLaterPlaces.isEmpty())
			return;
		final int size = Math.min(framesNumber - mEncodedLength, mLaterPlaces.size());
		int[] coord = new int[2];
		for (int i = 0; i < size; i++)
		{
			int[] laterCoord = mLaterPlaces.get(i);
			coord[0] = laterCoord[0]; coord[1] = laterCoord[1];
			handler.handle(coord);
		}
	}

	@Override
	void decode(String encodedAction, boolean saveEncoded) throws DecodeException {
		MovesDecodeHandler handler = new MovesDecodeHandler(encodedAction);
		MovesTool.decode(encodedAction, handler);
		// The whole input string becomes the stored encoding. prevX and prevY become the last
		// point, so deltas added by later commits stay consistent.
		mEncoded = EncodingUtils.convertStringToBytes(encodedAction);
		mEncodedLength = handler.length;
		mLastEncodedX = handler.prevX;
		mLastEncodedY = handler.prevY;
	}

	private static class MovesDecodeHandler implements Listeners.INistener<MovesTool.Param> {
		private String mEncodedAction;
		public int length;

		public MovesDecodeHandler(String encodedAction)
		{
			mEncodedAction = encodedAction;
		}

		public int prevX, prevY;

		private boolean mIsX = true;

		@Override
		public void handle(@Nonnull MovesTool.Param param)
		{
			// The sign index from MovesTool is 0 for '+' and 1 for '-'.
			int coord = (param.sign == MovesTool.PLUS ? 1 : -1) * EncodingUtils.parseInt(mEncodedAction.substring(param.start + 1, param.end));
			if (mIsX)
			{
				prevX += coord;
				// Counting on x values gives the number of points.
				length++;
			}
			else
				prevY += coord;
			mIsX = !mIsX;
		}
	}

	private static class IterationHandler implements Listeners.INistener<MovesTool.Param>
	{
		private int length;
		private boolean mIsX = true;
		private String mEncodedAction;
		private int prevX;
		private int prevY;
		private Listeners.IListener<int[]> mCoordHandler;
		private int[] mCoord = new int[2];
		private int mLengthToHandle;

		public IterationHandler(String encodedAction, Listeners.IListener<int[]> coordHandler, int lengthToHandle)
		{
			mEncodedAction = encodedAction;
			mCoordHandler = coordHandler;
			mLengthToHandle = lengthToHandle;
		}

		@Override
		public void handle(@Nonnull MovesTool.Param param)
		{
			int coord = (param.sign == MovesTool.PLUS ? 1 : -1) * EncodingUtils.parseInt(mEncodedAction.substring(param.start + 1, param.end));
			if (mIsX)
				prevX += coord;
			else
			{
				prevY += coord;
				length++;
				// shouldStop is set before the handler call, and MovesTool checks it only after
				// handle returns, so the point that reaches the limit is still delivered. The
				// mCoord array is reused for every call.
				if (length >= mLengthToHandle)
					param.shouldStop=true;
				mCoord[0] = prevX;
				mCoord[1] = prevY;
				mCoordHandler.handle(mCoord);
			}
			mIsX = !mIsX;
		}
	}
}
