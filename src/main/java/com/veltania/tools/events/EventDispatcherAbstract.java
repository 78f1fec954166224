package com.veltania.tools.events;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.INistener;

/**
 * mTypes and mListeners are parallel lists; every add or remove must touch both at the same index.
 */
class EventDispatcherAbstract<Listener> implements Dispatchers.IEventDispatcherAbstract<Listener> {

	private List<Object> mTypes = new ArrayList<Object>();
	private List<Listener> mListeners = new ArrayList<Listener>();

	@Override
	public boolean addListener(@Nullable Object type,  @Nonnull Listener listener){
		synchronized (mListeners) {
			boolean result = false;
			// A listener is stored once; adding it again under another type returns false and
			// keeps the first type.
			if (!mListeners.contains(listener)){
				mListeners.add(listener);
				mTypes.add(type);
				result = true;
			}
			return result;
		}
	}

	@Override
	public void removeListener(@Nonnull Listener listener){
		synchronized (mListeners) {
			int index = mListeners.indexOf(listener);
			while(index >= 0){
				mListeners.remove(index);
				mTypes.remove(index);
				index = mListeners.indexOf(listener);
			}
		}
	}

	public void removeAllListeners(@Nullable Object type){
		synchronized (mListeners) {
			while (true){
				int index = mTypes.indexOf(type);
				if (-1 == index)
					break;
				mTypes.remove(index);
				mListeners.remove(index);
			}
		}
	}

	/**
	 * Listeners are copied under the lock into lists of this dispatch and called outside it, so a
	 * handler may add or remove listeners, as setSizeHandler's wrapper does, or dispatch again
	 * without breaking the loop.
	 */
	protected synchronized void callListeners(@Nonnull Object type, @Nonnull INistener<Listener> handler){
		List<Object> tempTypes;
		List<Listener> tempListeners;
		synchronized (mListeners) {
			tempListeners = new ArrayList<Listener>(mListeners);
			tempTypes = new ArrayList<Object>(mTypes);
		}
		int size = tempListeners.size();
		for(int i = 0; i < size; ++i){
			if (areCorresponds(type, tempTypes.get(i)))
				handler.handle(tempListeners.get(i));
		}
	}

	/**
	 * @return true, если тип слушателя не задан (null) или совпадает с типом сообщения.
	 */
	protected boolean areCorresponds(@Nonnull Object eventType, @Nullable Object listenerType){
		// Types are compared by identity, so event types must be the same object, such as enum
		// constants.
		return (null == listenerType) || (listenerType == eventType);
	}

}
