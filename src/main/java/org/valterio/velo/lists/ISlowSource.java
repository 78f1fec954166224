package org.valterio.velo.lists;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerInt;

/**
 * Items whose quick part is at hand and whose slow part is loaded on demand: a position's slow
 * data is asked for with startLoadSlowData and given back with releaseSlowData; the listener
 * hears the position whose slow part has arrived.
 */
public interface ISlowSource<Quick, Slow> {
	/**
	 * One position's data; slow is null while it is not loaded.
	 */
	class Item<Quick, Slow> {
		@Nonnull
		public final Quick quick;
		/**
		 * Mutable: the source sets it when data loads and clears it when the data is destroyed.
		 */
		@Nullable
		public Slow slow;

		public Item(@Nonnull Quick quick, @Nullable Slow slow) {
			this.quick = quick;
			this.slow = slow;
		}
	}

	/**
	 * The number of items.
	 */
	int getLenght();

	@Nonnull
	Item<Quick, Slow> getItem(int position);

	/**
	 * Serves as the list's row id.
	 */
	long getItemId(int position);

	/**
	 * @return true if the slow data is already there (the listener has been called)
	 */
	boolean startLoadSlowData(int position);

	void releaseSlowData(int position);

	void setOnSlowDataLoadedListener(@Nullable IListenerInt listener);

	void close();
}
