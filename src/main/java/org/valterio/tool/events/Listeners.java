/*
 * Groups one-method callback interfaces: one with no argument, one per primitive type, and two
 * generic ones differing only in whether the argument is marked non-null or nullable.
 */
package org.valterio.tool.events;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Listeners {
	
	public interface IListenerVoid {
		void handle();
	}

	public interface IListenerBoolean {
		void handle(boolean value);
	}

	public interface IListenerByte {
		void handle(byte value);
	}
	
	public interface IListenerShort {
		void handle(short value);
	}

	public interface IListenerInt {
		void handle(int value);
	}

	public interface IListenerLong {
		void handle(long value);
	}
	
	public interface IListenerChar {
		void handle(char value);
	}

	public interface IListenerFloat {
		void handle(float value);
	}

	public interface IListenerDouble {
		void handle(double value);
	}
	
	/**
	 * Same shape as IListener, but its argument is annotated non-null, so handlers may skip the
	 * null check.
	 */
	public interface INistener<Param> {
		void handle(@Nonnull Param p);
	}

	public interface IListener<Param> {
		void handle(@Nullable Param p);
	}
}
