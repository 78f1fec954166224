/*
 * Delivers Param values to two kinds of listener. Plain INistener listeners are stored in the
 * inherited list. ITargetListener listeners are wrapped in WrapperListener, which also passes
 * mTarget, and are stored in that same list. mTargetListeners maps each target listener to its
 * wrapper, so a later remove finds the same wrapper object. dispatchEvent binds the value into a
 * Handler, and callListeners applies that Handler to each listener whose type matches.
 */
package com.veltania.tools.events;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.INistener;

public class EventDispatcher<Param> extends EventDispatcherAbstract<INistener<Param>> implements IEventDispatcher<Param> {
	@Nonnull
	private IEventDispatcher<Param> mTarget;
	
	public EventDispatcher(){
		// With no owner given, listeners see this dispatcher as the source.
		mTarget = this;
	}

	public EventDispatcher(@Nonnull IEventDispatcher<Param> target){
		mTarget = target;
	}

	public void dispatchEvent(@Nonnull Object type, @Nonnull Param params) {
		callListeners(type, new Handler<Param>(params));
	}

	@Override
	public boolean addListener(@Nullable Object type, @Nonnull ITargetListener<Param> listener) {
		WrapperListener<Param> wl = mTargetListeners.get(listener);
		// A listener added before keeps its wrapper, so adding it again returns false as for
		// plain listeners and one remove takes it away.
		if (wl == null)
			wl = new WrapperListener<Param>(mTarget, listener);
		boolean result = super.addListener(type, wl);
		// The mapping is recorded only when the list accepted the wrapper, so a rejected add
		// leaves no entry.
		if (result)
			mTargetListeners.put(listener, wl);
		return result;
	}

	@Override
	public void removeListener(@Nonnull ITargetListener<Param> listener) {
		WrapperListener<Param> wl = mTargetListeners.get(listener);
		super.removeListener(wl);
		mTargetListeners.remove(listener);
	}

	@Nonnull
	private Map<ITargetListener<Param>, WrapperListener<Param>> mTargetListeners = new HashMap<ITargetListener<Param>, WrapperListener<Param>>();

	/**
	 * Holds one dispatched value so callListeners can apply it to each matching listener.
	 */
	private static class Handler<Param> implements INistener<INistener<Param>>{
		Handler(@Nonnull Param value) {
			mValue = value;
		}
		@Nonnull
		private Param mValue;
		@Override
		public void handle(@Nonnull INistener<Param> handler) {
			handler.handle(mValue);
		}
	}

	@SuppressWarnings("unused")
	private static class WrapperListener<Param> implements INistener<Param> {
		public WrapperListener(@Nonnull IEventDispatcher<Param> target, ITargetListener<Param> listener){
			mTarget = target;
			mListener = listener;
		}
		@Nonnull
		private IEventDispatcher<Param> mTarget;
		private ITargetListener<Param> mListener;
		@Override
		public void handle(@Nonnull Param value) {
			mListener.handle(mTarget, value);
		}
	}
}
