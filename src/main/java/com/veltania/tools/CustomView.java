/*
 * A custom View that reports its size changes and draws through callbacks. A SIZE event goes
 * through an EventDispatcher whose target is this view, so target listeners receive the view as
 * the event source. onSizeChanged sends the new width and height with no canvas. Drawing does not
 * go through the dispatcher: onDraw hands the canvas and the current size to the single handler in
 * drawListener. setSizeHandler builds on the SIZE event and can call a handler right away or only
 * once.
 */
package com.veltania.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.veltania.tools.events.EventDispatcher;
import com.veltania.tools.events.IEventDispatcher;
import com.veltania.tools.events.ITargetListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.INistener;

/*
 Что делает класс:
 1) Предоставляет доступ к информации об изменении размера (событие SIZE)
 2) Устанавливает обработчик отрисовки	
 */
public class CustomView extends View implements IEventDispatcher<CustomView.Params> {

	public static enum Events{
		/**
		 * onSizeChanged dispatches SIZE with Params whose canvas is null.
		 */
		SIZE,
		DRAW
	}

	public static class Params{
		public int width;
		public int height;
		public Canvas canvas;
		
		Params(Canvas c, int width, int height){
			this.width = width;
			this.height = height;
			this.canvas = c;
		}
	}
	
	/**
	 * Passing this as the target makes ITargetListener handlers receive the view, not the inner
	 * dispatcher.
	 */
	private EventDispatcher<Params> mDispatcher = new EventDispatcher<Params>(this);
	/**
	 * There is one draw handler, and each setOnDrawListener call replaces it; null means onDraw
	 * adds nothing.
	 */
	private INistener<Params> drawListener;

	public CustomView(Context c){
		super(c);
	}
	
	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	/**
	 * В обработчик вернется информация о текущей ширине и высоте вьюхи
	 * 
	 * @param listener обработчик изменения размера
	 * @param isImmediate - нужно ли немедленное оповещение.
	 * Если известно, что размер уже получен, то мы можем,
	 *  а потребность есть то сразу получим оповещение.
	 * @param clearAfterHandling - если true, обработчик вызывается только один раз.
	 */
	public void setSizeHandler(boolean isImmediate, final boolean clearAfterHandling, @Nonnull final INistener<Params> listener){
		// A positive width and height mean layout has already sized the view; otherwise the
		// handler waits for the next onSizeChanged.
		if (getWidth() > 0 && getHeight() > 0 && isImmediate) {
			// The listener is registered before the immediate call, so a persistent listener also
			// hears later changes; with clearAfterHandling it is called now and never registered.
			if (!clearAfterHandling)
				addListener(Events.SIZE, listener);
			listener.handle(new Params(null, getWidth(), getHeight()));
		}else 
			addListener(Events.SIZE, new INistener<CustomView.Params>() {
				@Override
				public void handle(@Nonnull Params value) {
					// The wrapper can remove itself mid-dispatch because callListeners iterates a
					// copy, and the re-added listener is missing from that copy, so it isn't
					// called twice; e.g. the first onSizeChanged(480, 800) removes the wrapper,
					// adds the listener, and the listener gets 480x800.
					removeListener(this);
					if (!clearAfterHandling)
						addListener(Events.SIZE, listener);
					listener.handle(value);
				}
			});
	}
	
	public void setOnDrawListener(INistener<Params> listener){
		drawListener = listener;
	}
	
	public void setOnDrawListener(final IOnDrawListener onDrawListener){
		if (onDrawListener == null)
			drawListener = null;
		else 
			drawListener = new INistener<CustomView.Params>() {
			
				@Override
				public void handle(@Nonnull Params value) {
					Canvas canvas = value.canvas;
					// Params built by onDraw carry the framework canvas, and null-canvas Params
					// such as size events are skipped.
					if (canvas != null)
						onDrawListener.onDraw(canvas);
				}
			};
	}
	
	
	//-------------------------------- IEVENTDISPATCHER RELATED ----------------------------------->
	@Override
	public boolean addListener(@Nullable Object type, @Nonnull INistener<Params> listener) {

		return mDispatcher.addListener(type, listener);
	}

	@Override
	public boolean addListener(@Nullable Object type, @Nonnull ITargetListener<Params> listener) {
		return mDispatcher.addListener(type, listener);
	}

	@Override
	public void removeListener(@Nonnull INistener<Params> listener) {
		mDispatcher.removeListener(listener);
	}

	@Override
	public void removeListener(@Nonnull ITargetListener<Params> listener) {
		mDispatcher.removeListener(listener);
	}

	@Override
	public void dispatchEvent(@Nonnull Object type, @Nonnull Params value) {
		mDispatcher.dispatchEvent(type, value);
	}
	//<------------------------------------------------------------------------------------------- 
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

	    super.onSizeChanged(w, h, oldw, oldh);
		// Size events carry the new size, not getWidth or getHeight.
		dispatchEvent(Events.SIZE, new Params(null, w, h));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Params are built for each frame only when a handler is set.
		if (drawListener != null) {
			Params params = new Params(canvas, getWidth(), getHeight());
			drawListener.handle(params);
		}
	}
}
