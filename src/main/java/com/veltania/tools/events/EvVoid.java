package com.veltania.tools.events;

import javax.annotation.Nonnull;

/**
 * Пустое сообщение.
 * Используется для случаев, когда событие не имеет параметра.
 *
 * Используется синглтон VOID 
 *
 *
 */
public final class EvVoid {
	/**
	 * The only instance; compare with == because the private constructor allows no other.
	 */
	@Nonnull
	public final static EvVoid VOID = new EvVoid();
	private EvVoid(){}

}
