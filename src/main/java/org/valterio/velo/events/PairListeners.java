/*
 * Holds a callback type that receives a boolean flag together with an optional value.
 */
package org.valterio.velo.events;

import javax.annotation.Nullable;

/**
 * Listeners taking two values.
 */
public final class PairListeners {
	public interface IListenerBooleanObject<Param> {
		void handle(boolean value, @Nullable Param p);
	}

	private PairListeners() {}
}
