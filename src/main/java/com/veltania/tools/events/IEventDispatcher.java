/*
 * Dispatcher contract for one Param type: the inherited plain listeners plus ITargetListener
 * listeners that also receive the reported source.
 */
package com.veltania.tools.events;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.INistener;

public interface IEventDispatcher<Param> extends Dispatchers.IEventDispatcherAbstract<INistener<Param>> {

	void dispatchEvent(@Nonnull Object type, @Nonnull Param param);

	boolean addListener(@Nullable Object type, @Nonnull ITargetListener<Param> listener);
	void removeListener(@Nonnull ITargetListener<Param> listener);
}
