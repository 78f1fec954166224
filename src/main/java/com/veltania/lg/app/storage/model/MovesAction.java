/*
 * Holds a stroke as integer points: committed points in a flat x,y array and newly added points in
 * a pending list until commit merges them. iterate replays committed then pending points to a
 * handler. appendEncodeCoords writes the first point followed by per-axis deltas, and decode uses
 * MovesTool with MovesDecodeHandler to rebuild absolute points from those deltas. mEncoded caches
 * the decoded string's bytes so re-encoding can copy them; addCoordinate clears it.
 */
package com.veltania.lg.app.storage.model;

import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

public abstract class MovesAction extends Action implements IIntMovesAction {
	private static final long serialVersionUID = 5L;

	//массив со всеми пройденными точками, упорядоченными в цепочку.
	// хранятся только итоговые целые точки: x1,y1,x2,y2,x3,y3,...,xn,yn
	private static final int POINT_SIZE = 2;
	private int[] mPlaces = new int[0];
	private List<int[]> mLaterPlaces = new ArrayList<>();
	private byte[] mEncoded;

	@Override
	public int getLength() {
		// Counts points, not ints: committed ints are divided by POINT_SIZE, and each pending
		// entry is one point.
		return mPlaces.length/POINT_SIZE + mLaterPlaces.size();
	}

	@Override
	public void addCoordinate(int x, int y)
	{
		mLaterPlaces.add(new int[]{x,y});
		// Clears the cached encoding so that later encodes include the new point.
		mEncoded = null;
	}

	@Override
	public void commit()
	{
		if (mLaterPlaces.size() == 0)
			return;
		// For example, 3 committed points (6 ints) and 2 pending points give a 10-int array, with
		// the pending points written at offsets 6 and 8.
		int[] newPlaces = new int[mPlaces.length + mLaterPlaces.size()*POINT_SIZE];
		System.arraycopy(mPlaces, 0, newPlaces, 0, mPlaces.length);
		int offset = mPlaces.length;
		mPlaces = newPlaces;

		for (int i = 0; i < mLaterPlaces.size(); i++) {
			mPlaces[offset + i*POINT_SIZE] = mLaterPlaces.get(i)[0];
			mPlaces[offset + i*POINT_SIZE + 1] = mLaterPlaces.get(i)[1];
		}
		mLaterPlaces = new ArrayList<>();
		resetCache();
	}

	@Override
	public void iterate(Listeners.INistener<float[]> handler, int startFrame, int endFrame) {
		// The array has three slots so that slot 2 can hold a constant weight of 1. The same array
		// is reused for every call, so a handler must copy it to keep values.
		float[] coord = new float[Math.max(POINT_SIZE, 3)];
		int handledFrames = 0;
		int framesNumber = endFrame - startFrame;
		// startFrame is a point index and framesNumber is the number of points to deliver. The
		// check runs after each call, so at least one point is handled when any exists.
		for (int i = startFrame*POINT_SIZE; i < mPlaces.length; i+=POINT_SIZE) {
			coord[0] = mPlaces[i]; coord[1] = mPlaces[i+1]; coord[2] = 1f;
			handler.handle(coord);
			if (++handledFrames >= framesNumber)
				return;
		}

		if (!mLaterPlaces.isEmpty())
		{
			final int laterSize = mLaterPlaces.size();
			// Maps startFrame into the pending list. For example, 5 committed points and
			// startFrame 7 skip the array loop and start at pending index 2.
			int laterStart = Math.max(0, startFrame - mPlaces.length/POINT_SIZE);
			for (int i = laterStart; i < laterSize; i++)
			{
				final int[] laterCoord = mLaterPlaces.get(i);
				coord[0] = laterCoord[0]; coord[1] = laterCoord[1]; coord[2] = 1f;
				handler.handle(coord);
				if (++handledFrames >= framesNumber)
					return;
			}
		}
	}

	protected void appendEncodeCoords(ByteBuffer answerBuilder)
	{
		if (mEncoded == null)
		{
			// The first point is written as absolute values and each later point as its difference
			// from the previous one. Points (10,5) and (12,3) become 10, 5, 2, -2. getCoord(0)
			// needs at least one point.
			int[] c0 = getCoord(0);
			int lastX = c0[0], lastY = c0[1];
			answerBuilder.append(EncodingUtils.convertIntToString(lastX)).append(EncodingUtils.convertIntToString(lastY));
			for (int i = POINT_SIZE; i < mPlaces.length; i=i+POINT_SIZE)
			{
				int currX = mPlaces[i], currY = mPlaces[i+1];
				final int dx = currX - lastX, dy = currY - lastY;
				answerBuilder.append(EncodingUtils.convertIntToString(dx));
				answerBuilder.append(EncodingUtils.convertIntToString(dy));
				lastX = currX;
				lastY = currY;
			}

			// the first point is already written when mPlaces is empty
			for (int i = mPlaces.length > 0 ? 0 : 1; i < mLaterPlaces.size(); i++)
			{
				int[] ci = mLaterPlaces.get(i);
				final int dx = ci[0] - lastX, dy = ci[1] - lastY;
				answerBuilder.append(EncodingUtils.convertIntToString(dx));
				answerBuilder.append(EncodingUtils.convertIntToString(dy));
				lastX = ci[0];
				lastY = ci[1];
			}
		}
		else
			answerBuilder.appendConstBytes(mEncoded);
	}

	@Override
	void decode(String encodedAction, boolean saveEncoded) throws DecodeException {
		MovesDecodeHandler handler = new MovesDecodeHandler(encodedAction);
		MovesTool.decode(encodedAction, handler);
		// Flushes the last partly filled buffer; without it, up to 99 trailing values would be
		// lost.
		handler.commit();
		// handler.length counts single ints, not points, so mPlaces is sized to exactly the
		// decoded values.
		setCoordinates(handler.coords, handler.length);
		if (saveEncoded)
			mEncoded = EncodingUtils.convertStringToBytes(encodedAction);
	}

	private void setCoordinates(List<int[]> coords, int length)
	{
		final int size = coords.size();
		mPlaces = new int[length];
		int count = 0;
		for (int i = 0; i < size; i++)
		{
			int[] arr = coords.get(i);
			for (int j = 0; j < arr.length; j++)
				mPlaces[count++] = arr[j];
		}
	}

	private int[] getCoord(int pos)
	{
		int[] coord;
		if (pos*POINT_SIZE < mPlaces.length)
			coord = new int[] {mPlaces[pos*POINT_SIZE], mPlaces[pos*POINT_SIZE + 1]};
		else
			coord = mLaterPlaces.get(pos-mPlaces.length/POINT_SIZE);
		return new int[] {coord[0],coord[1]};
	}

	/**
	 * Rebuilds absolute values from alternating x/y deltas. prevX and prevY start at 0, so the
	 * first pair is taken as absolute; deltas 10, 5, 2, -2 yield points (10,5) and (12,3).
	 * Segments with any sign other than PLUS or MINUS are ignored.
	 */
	private static class MovesDecodeHandler implements Listeners.INistener<MovesTool.Param> {
		private String mEncodedAction;
		List<int[]> coords = new ArrayList<>();
		public int length = 0;

		public MovesDecodeHandler(String encodedAction)
		{
			mEncodedAction = encodedAction;
		}

		public int prevX, prevY;

		private boolean mIsX = true;
		private int[] mBuffer = new int[100];
		private int mBufPos = 0;

		@Override
		public void handle(@Nonnull MovesTool.Param param)
		{
			if (param.sign == MovesTool.PLUS || param.sign == MovesTool.MINUS)
			{
				int signKoeff = param.sign == MovesTool.PLUS ? 1 : -1;
				int coord = signKoeff * EncodingUtils.parseInt(mEncodedAction, param.start + 1, param.end);
				if (mIsX)
					prevX = (coord+=prevX);
				else
					prevY = (coord+=prevY);
				mIsX = !mIsX;
				add(coord);
			}
		}

		public void commit()
		{
			if (mBufPos > 0)
			{
				int[] arr = new int[mBufPos];
				System.arraycopy(mBuffer, 0, arr, 0, mBufPos);
				coords.add(arr);
			}
		}

		private void add(int coord)
		{
			mBuffer[mBufPos] = coord;
			mBufPos++;
			length++;
			// Values are collected in 100-int chunks, and a full chunk is added to coords as it
			// is, so no large array is ever resized.
			if (mBufPos == mBuffer.length)
			{
				coords.add(mBuffer);
				mBuffer = new int[100];
				mBufPos = 0;
			}
		}
	}
}
