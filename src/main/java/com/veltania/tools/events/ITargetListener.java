/*
 * Listener receiving the reporting dispatcher along with each value.
 */
package com.veltania.tools.events;

import javax.annotation.Nonnull;

public interface ITargetListener <Param> { 
	void handle(@Nonnull IEventDispatcher<Param> target, @Nonnull Param param);
}
