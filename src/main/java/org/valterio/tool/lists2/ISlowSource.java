package org.valterio.tool.lists2;

import java.util.SortedSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerInt;

/**
 * Defines basic interaction with source of data initially quite slow to be provided. The slowness
 * of source required that data should be provided in advance. To use this interface this kind of
 * source should be able to provide only part of data and only for selected items and the
 * appropriate items should be selected in advance.
 */
public interface ISlowSource {
	/**
	 * Returns null while the item at this position is not loaded or has been destroyed.
	 */
	@Nullable
	Object getSlowItem(int position);
	
	/**
	 * Has to prepare OR call prepare simultaneous
	 * @return true if the appropriate item was already prepared
	 */
	boolean startLoadSlowData(int position);
	
	/**
	 * Has to release data OR cancel prepare
	 */
	void releaseSlowData(int position);

	/**
	 * The listener receives the position whose slow item has just become available.
	 */
	void setOnSlowDataLoadedListener(@Nullable IListenerInt listener);

	void open();

	void close();

	/**
	 * Removes the slow data of the selected positions.
	 */
	void deleteSelection(@Nonnull SortedSet<Integer> selection);

	/**
	 * Number of positions; valid positions run from zero to this value minus one.
	 */
	int getLenght();

	/**
	 * Destroys the slow items that were released.
	 */
	void clearReleased();
}
