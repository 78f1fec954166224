package com.veltania.tools.events;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.events.Listeners.INistener;

/**
 * Различные диспатчеры событий с сообщениями
 *
 *
 */
public final class Dispatchers {

	//NORMT_EVENTS------------------------------------------------------------------------>
	public static class EventDispatcherInt extends EventDispatcherAbstract<IListenerInt> implements IEventDispatcherInt {

		@Override
		public void dispatchEvent(@Nonnull Object type, int value) {
			// Each call wraps the int in a new HandlerInt, which then passes it to every matching
			// listener.
			callListeners(type, new HandlerInt(value));
		}
	}

	private static class HandlerInt implements INistener<IListenerInt>{
		HandlerInt(int value) {
			mValue = value;
		}
		private int mValue;
		@Override
		public void handle(@Nonnull IListenerInt handler) {
			handler.handle(mValue);
		}
	}

	/**
	 * Autoboxes the primitive, so the result can never be null.
	 */
	@Nonnull
	public static final Long getNonnulLong(long value) {
		return value;
	}
	//<--------------------------------------------------------------------------------------------

	//DISPATCHERS INTERFACES ---------------------------------------------------------------------->

	@Nonnull
	public static final Integer getNonnulInteger(int value) {
		return value;
	}

	/**
	 * A null type in addListener subscribes the listener to every event type.
	 */
	interface IEventDispatcherAbstract<Listener> {
		/**
		 * @param type тип  слушателя для подтипизации различных вызовов.
		 * 
		 * 		Если null, то слушатель получает события любого типа.
		 *        Если не null, то для того, чтобы получать диспатчи с данным типом
		 *                     event.dispatch(type);
		 *        
		 * @param listener слушатель
		 * @return true, если добавился, иначе нет (false).
		 */
		boolean addListener(@Nullable Object type, @Nonnull Listener listener);

		/**
		 * Removes every registration of this listener, whatever type it was added with.
		 */
		void removeListener(@Nonnull Listener listener);
	}

	public interface IEventDispatcherInt extends IEventDispatcherAbstract<IListenerInt> {
		void dispatchEvent(@Nonnull Object type, int value);
	}
	//<-----------------------------------------------------------------------------------------------
	// UTILITY
	/**
	 * Преобразование в non-nullable значение.
	 * 
	 * Не инициализировать значения в качестве non-nullable, если их все-таки нужно проценить ...
	 * ...Например, событие передает null, считать который оно будет сразу в нескольких слушателях ...
	 * ...В этом случае для наглядности обернуть в этот метод.
	 * 
	 * Метод просто проверяет assert (Debug).
	 */
	@Nonnull
	public static final <Param> Param castToNonnull(Param out){
		// Checked only when assertions are on; otherwise null passes through unchanged.
		assert out != null;
		return out;
	}
}
