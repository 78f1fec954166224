/*
 * Adds listeners named by target object and method name; removing one takes no type.
 */
package com.veltania.tools.events;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IEventDispatcherNL<Param> extends IEventDispatcher<Param> {
	boolean addListener(@Nullable Object type, @Nonnull Object target, @Nonnull String methodName);

	void removeListener(@Nonnull Object target, @Nonnull String methodName);

}
