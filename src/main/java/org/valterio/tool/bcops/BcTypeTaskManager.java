/*
 * Append-only registry giving each distinct task class a stable index that can later be turned
 * back into the class.
 */
package org.valterio.tool.bcops;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BcTypeTaskManager {
	private List<Class<? extends IBcTask>> mTypes = new ArrayList<Class<? extends IBcTask>>();
	
	public synchronized int registerType(@Nonnull Class<? extends IBcTask> cl) {
		int size = mTypes.size();
		for (int i=0; i<size; i++) {
			if (mTypes.get(i) == cl) {
				return i;
			}
		}
		mTypes.add(cl);
		// The size before the add is the new element's index, e.g. the third class gets 2.
		return size;
	}
	
	@Nullable
	public synchronized Class<? extends IBcTask> getTypeByIndex(int index) {
		if (index < 0 || index >= mTypes.size()) {
			return null;
		}
		return mTypes.get(index);
	}
}
