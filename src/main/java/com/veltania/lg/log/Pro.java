package com.veltania.lg.log;

import android.os.Debug;

import org.valterio.tool.log.Log;

/** класс для анализа времени работы каких-то внутренних функций.
 * Для корректной работы требуется найти повторяющийся участок кода, имеющий смысловое значение, 
 * и вставить в это место статический метод @method check, передав переменной функции уникальное значение.
 * После снятия логов получим сумму времени выполнения по каждому конкретному вызову @method check
 */
public class Pro{
	/**
	 * Only indices 0 to 19 are allowed. Other indices throw ArrayIndexOutOfBoundsException.
	 */
	private static long[] msDifs = new long[20];
	public static long value = 0;
	
	private static IValueSource msSource = new TimeSource();
	
	@Deprecated
	public static void check(int index) {
		long current = msSource.getValue(); 
		// The first check after startup measures from 0, not from a real start point. Each
		// interval is charged to the index passed at the end of that interval.
		long dif = current - value;
		msDifs[index] += dif;
		value = current;
	}

	@Deprecated
	public static void logProfile() {
		int len = msDifs.length;
		for (int i = 0; i < len; i++) {
			// Indices with no accumulated time are left out of the output.
			if (msDifs[i] > 0) {
				Log.d(i + "\t= " + msDifs[i]);
			}
		}
	}

	private static class NativeAllocSource implements IValueSource {

		@Override
		public long getValue() {
			return Debug.getNativeHeapAllocatedSize();
		}
	};

	private static class TimeSource implements IValueSource {
		@Override
		public long getValue() {
			return System.currentTimeMillis();
		}
	};

	public interface IValueSource {
		public long getValue();
	}
}
