package org.valterio.tool.lists2;

import java.util.SortedSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerVoid;

/**
 * Defines very basic interaction with basic source of data. This kind of source should be able to
 * provide fast and any data and the appropriate items should be selected in advance.
 */
public interface ISource {
	
	/**
	 * Implementations may begin providing data only after this call.
	 */
	void open();

	void close();
	
	/**
	 * Should delete specified data physically.
	 */
	void deleteSelection(@Nonnull SortedSet<Integer> selection);

	/**
	 * Never null for a valid position.
	 */
	@Nonnull
	Object getItem(int position);

	int getLenght();

	/**
	 * Identifier of the item at this position.
	 */
	long getItemId(int position);

	/**
	 * The listener is called when the underlying data changes, so dependents rebuild their state.
	 */
	void setOnRefreshListener(@Nullable IListenerVoid listener);
}
