package org.valterio.velo.lists;

import javax.annotation.Nonnull;

import org.valterio.velo.events.PairListeners.IListenerBooleanObject;

/**
 * Loading of slow data one item at a time, in the background.
 */
public interface ILoadingQueue {
	/**
	 * Loads the slow data described by a param; it must call the handler once, with whether the
	 * data arrived and the data.
	 */
	interface IBgDownloader<Param, Result> {
		void loadSlowData(@Nonnull Param param, @Nonnull IListenerBooleanObject<Result> handler);

		/**
		 * Stops the running load; TrippleSource still copes with a handler call that arrives after
		 * this.
		 */
		void cancelLoadingSlowData();
	}
}
