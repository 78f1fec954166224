package com.veltania.lg.app.storage.model;

import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

/**
 * Implements a sequence of points from 'moves' array
 * but each point has also a pressure value.
 * For example, when drawing the line, pressure value can specify
 * brush size (and line width). <br/>
 * 
 * Each point is represent by 3 float values, X, Y coordinates and pressure (is pushes from {@link IPressureMovesAction}).
 *  
 * In encoded string X,Y values are encoded as shifts from the previous point,
 * and pressure is stored in format '*XX' (2 symbols, not more than 1295). <br/>
 * 
 * pressure value will be multiplied on {@link #PRESSURE_SAVING_KOEFF} and truncated before encoding.
 * While decoding it will be divided back.
 * So, precision of pressure value decreasing to 0.001 because of this while saving. <br/>
 * 
 * When pressure value >1 it will be set to 1.
 */
public abstract class PressureMovesAction extends Action implements IPressureMovesAction {
	/**
	 * Serial version id.
	 */
	private static final long serialVersionUID = 5L;
	
	/**
	 * Pressure is multiplied by this koefficient and truncated when saving,
	 * and divided by it when decoding.
	 */
	private static final float PRESSURE_SAVING_KOEFF = 1000f;
	/**
	 * Point has 3 values X,Y and pressure.
	 */
	private static final int POINT_SIZE = 3;
	
	/**
	 * Sequency of points.
	 * Each point is represent by 3 values, see {@link #POINT_SIZE}.
	 */
	private float[] mPlaces = new float[0];
	
	/**
	 * Points added since the last commit, one array of x, y and pressure per point; commit moves
	 * them into mPlaces in order.
	 */
	private List<float[]> mLaterPlaces = new ArrayList<float[]>();
	
	/**
	 * Cached coded string produced from {@link #mPlaces}
	 */
	private byte[] mEncoded;
	
    public PressureMovesAction() {
        setActionId("fdc");
    }

	@Override
	public int getLength() {
		// Counts both committed and pending points, so the length grows as soon as a coordinate is
		// added.
		return mPlaces.length/POINT_SIZE+mLaterPlaces.size();
	}
	
	@Override
	public void addCoordinate(float x, float y, float pressure) {
		if(pressure>1)
			pressure = 1;
		
		mLaterPlaces.add(new float[]{x,y,pressure});
		// Any new point makes the cached encoding stale.
		mEncoded = null;
	}
	
	//TODO forbid to add new coords after commit, use Builder instead
	@Override
	public void commit() {
		if(mLaterPlaces.size()==0)
			return;
		
		// Every pending point takes three slots: 2 committed and 3 pending points give an array of
		// 15 floats.
		float[] newPlaces = new float[mPlaces.length+mLaterPlaces.size()*POINT_SIZE];
		System.arraycopy(mPlaces, 0, newPlaces, 0, mPlaces.length);
		int previousIndex = mPlaces.length;
		mPlaces = newPlaces;
		for (int i=0;i<mLaterPlaces.size(); i++) {
			mPlaces[previousIndex+i*POINT_SIZE] = mLaterPlaces.get(i)[0];
			mPlaces[previousIndex+i*POINT_SIZE+1] = mLaterPlaces.get(i)[1];
			mPlaces[previousIndex+i*POINT_SIZE+2] = mLaterPlaces.get(i)[2];
		}
		mLaterPlaces = new ArrayList<float[]>();
		
		resetCache();
	}

	@Override
	public void iterate(final Listeners.INistener<float[]> handler, final int startIndex, final int endIndex) {
		// Number of committed points; pending ones follow them in index order.
		int commited = mPlaces.length/POINT_SIZE;
		float[] p = new float[POINT_SIZE];
		
		//number of iterated points
		int pos = 0;
		//points to iterate to
		int total = endIndex-startIndex;
		//initial index in points array
		int start = startIndex*POINT_SIZE;
		for (int i = start; i < mPlaces.length; i+=POINT_SIZE) {
			p[0] = mPlaces[i];
			p[1] = mPlaces[i+1];
			p[2] = mPlaces[i+2];
			// The same array p is reused for every point, so a handler that keeps it must copy it.
			handler.handle(p);
			if(++pos>=total)
				return;
		}
		
		//now handle not commited part
		if(!mLaterPlaces.isEmpty()){
			int uncommited = mLaterPlaces.size();
			// Pending indices continue after committed ones, e.g. startIndex 7 with 5 committed
			// starts at pending entry 2.
			int laterStart = Math.max(0, startIndex-commited);
			for (int i = laterStart; i < uncommited; i++) {
				float[] points = mLaterPlaces.get(i);
				p[0] = points[0];
				p[1] = points[1];
				p[2] = points[2];
				handler.handle(p);
				if(++pos>=total)
					return;
			}
		}
	}

	@Override
	void decode(String encodedAction, boolean saveEncoded) throws DecodeException {
		MovesDecodeHandler handler = new MovesDecodeHandler(encodedAction);
		MovesTool.decode(encodedAction, handler);
		// Flushes the last partly filled buffer, otherwise up to 99 decoded values would be lost.
		handler.commit();
		setCoordinates(handler.coords, handler.length);
		// The input is kept as the cache only when saveEncoded is set, so encoding returns it
		// unchanged.
		if(saveEncoded)
			mEncoded = EncodingUtils.convertStringToBytes(encodedAction);
	}

	protected void appendEncodeCoords(ByteBuffer answerBuilder){
		//if no cache -- code it
		if(mEncoded==null){
			// The first point is written as absolute X and Y; every later point is a shift from
			// the one before.
			float[] points = getCoord(0);
			float prevPrevX = points[0];
			float prevPrevY = points[1];
			float prevPressure = points[2];
			answerBuilder.append(EncodingUtils.convertFloatToString(prevPrevX))
				.append(EncodingUtils.convertFloatToString(prevPrevY));
			
			answerBuilder.append(getPressureString(prevPressure));
			
			for (int i = POINT_SIZE; i < mPlaces.length; i+=POINT_SIZE) {
				float x = mPlaces[i];
				float y = mPlaces[i+1];
				float pressure = mPlaces[i+2];
				
				float coordPrevX = x - prevPrevX;
				float coordPrevY = y - prevPrevY;
				answerBuilder.append(EncodingUtils.convertFloatToString(coordPrevX));
				answerBuilder.append(EncodingUtils.convertFloatToString(coordPrevY));
				
				answerBuilder.append(getPressureString(pressure));
				
				// Only X and Y are stored as shifts; pressure is written whole for each point.
				prevPrevX = x;
				prevPrevY = y;
			}
			int uncommited = mLaterPlaces.size();
			int startIndex = 0;
			if(mPlaces.length>0)
				//when commited>0 the first point was taken from commited ones,
				//so all not commited points are appended
				startIndex = 0;
			else
				//but when commited==0 the first not commited point
				//was already appended as the starting point
				startIndex=1;
			for (int i = startIndex; i < uncommited; i++) {
				float[] point = mLaterPlaces.get(i);
				
				float coordPrevX = point[0] - prevPrevX;
				float coordPrevY = point[1] - prevPrevY;
				float pressure = point[2];
				answerBuilder.append(EncodingUtils.convertFloatToString(coordPrevX));
				answerBuilder.append(EncodingUtils.convertFloatToString(coordPrevY));
				answerBuilder.append(getPressureString(pressure));
				prevPrevX = point[0];
				prevPrevY = point[1];
			}
		}
		//if cache exists -- append it coded string
		else
			answerBuilder.appendConstBytes(mEncoded);
	}

	private void setCoordinates(List<float[]> list, int length){
		int size = list.size();
		// length is the count of all decoded values, three per point, so mPlaces fits them all.
		mPlaces = new float[length];
		int pos = 0;
		for (int i = 0; i < size; i++) {
			float[] array = list.get(i);
			for (int j = 0; j < array.length; j++) {
				mPlaces[pos] = array[j];
				pos++;
			}
		}
	}
	
	private float[] getCoord(int index){
		float[] p;
		// Index counts points; committed points come first, so an index past them is shifted into
		// the pending list, e.g. 4 committed and index 5 gives pending entry 1.
		if(index*POINT_SIZE<mPlaces.length){
			p = new float[]{mPlaces[index*POINT_SIZE],mPlaces[index*POINT_SIZE+1],mPlaces[index*POINT_SIZE+2]};
		}
		else{
			p = mLaterPlaces.get(index-mPlaces.length/POINT_SIZE);
			// A copy is returned so the caller cannot change a stored pending point.
			p = new float[]{p[0],p[1],p[2]};
		}
		return p;
	}
	
	private String getPressureString(float pressure){
		// Truncating to thousandths: 0.4567 gives 456; values reach at most 1000 after
		// addCoordinate limits pressure to 1.
		int savingPressure = (int) (PRESSURE_SAVING_KOEFF * pressure);
		// 1295 is the cap in the class comment, the largest value two symbols may hold.
		if(savingPressure>=1295)
			savingPressure = 1295;
		return "*"+EncodingUtils.convertUIntToString(savingPressure, 2).toString();
	}
	
	private static class MovesDecodeHandler implements Listeners.INistener<MovesTool.Param> {

		private static final int COORD_X = 0;
		private static final int COORD_Y = 1;
		private static final int COORD_PRESSURE = 2;

		List<float[]> coords = new ArrayList<float[]>();
		public float prevX;
		public float prevY;
		public int length = 0;

		private int mCoordFlag = 0;
		private float[] mBuffer = new float[100];
		private int mBufPos = 0;
		private String mEncodedAction;

		public MovesDecodeHandler(String encodedAction) {
			mEncodedAction = encodedAction;
		}

		@Override
		public void handle(@Nonnull MovesTool.Param param) {
			float coord;
			switch (param.sign) {
			case MovesTool.PLUS:
			case MovesTool.MINUS:
				// Signs '+' and '-' carry a coordinate shift, positive or negative; the first symbol
				// is skipped.
				coord = (param.sign == MovesTool.PLUS ? 1 : -1) * EncodingUtils.parseFloat(mEncodedAction, param.start + 1,  param.end);
				break;
				
			case MovesTool.ASTERISK:
				// Sign '*' carries pressure, scaled back, e.g. 456 gives 0.456.
				coord = EncodingUtils.parseInt(mEncodedAction, param.start + 1, param.end)/PRESSURE_SAVING_KOEFF;
				break;
				
			default:
				return;
			}
			
			// X and Y are shifts and are added to the previous value; pressure falls through
			// unchanged.
			switch (mCoordFlag) {
			case COORD_X:
				coord = coord + prevX;
				prevX = coord;
				break;

			case COORD_Y:
				coord = coord + prevY;
				prevY = coord;
				break;
			}
			
			incrementCoordFlag();
			add(coord);
		}

		public void commit() {
			if (mBufPos > 0) {
				float[] buffer = new float[mBufPos];
				System.arraycopy(mBuffer, 0, buffer, 0, mBufPos);
				coords.add(buffer);
			}
		}

		private void incrementCoordFlag() {
			mCoordFlag++;
			mCoordFlag %= POINT_SIZE;
		}

		private void add(float coord) {
			mBuffer[mBufPos] = coord;
			mBufPos++;
			length++;

			// Full buffers are handed to coords and a fresh one started, so coords holds values in
			// order.
			if (mBufPos == mBuffer.length) {
				coords.add(mBuffer);
				mBuffer = new float[100];
				mBufPos = 0;
			}
		}
	}
}
