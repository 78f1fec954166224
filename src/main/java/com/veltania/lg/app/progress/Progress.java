/*
 * Groups the progress types: a handler that shows or hides a dialog, parameter objects carrying
 * title, message and cancelable flag, and event enums with a dispatcher typed on those parameters.
 * PercentageParam adds a percentage to the message when its value is not negative.
 */
package com.veltania.lg.app.progress;

import com.veltania.tools.events.EventDispatcherNL;
import com.veltania.tools.events.IEventDispatcherNL;

import javax.annotation.Nonnull;

/**
 * Pack with interfaces, datatypes and standart implementation for show progress functionality
 */
public class Progress {
	public static interface IProgressHandler {
		public void showProgressDialog(String title, String message, boolean isCancelable);
		public void hideProgressDialog();
	}
	public static class ProgressParam {
		public String title;
		private String mMessage;
		public boolean isCancelable;
		/**
		 * Shared parameter with null title and message that is not cancelable.
		 */
		@Nonnull public final static ProgressParam EMPTY = new ProgressParam(null, null, false);
		public ProgressParam(String title, String message, boolean cancelable) {
			this.title = title;
			mMessage = message;
			isCancelable = cancelable;
		}
		public String getMessage() {
			return mMessage;
		}
	}
	public static class PercentageParam extends ProgressParam {
		private int mP;
		public PercentageParam(String m, boolean isCancelable) {
			// A percentage of -1 means none, so getMessage returns only the message text.
			this(m, -1, isCancelable);
		}
		public PercentageParam(String m, int p, boolean isCancelable) {
			this(null, m, p, isCancelable);
		}
		public PercentageParam(String t, String m, int p, boolean isCancelable) {
			super(t,  m, isCancelable);
			mP = p;
		}
		@Override
		public String getMessage() {
			// Example: message "Loading" with 40 gives "Loading\n40%", a null message with 40
			// gives "40%", and null with -1 gives an empty string, never null.
			String m = super.getMessage();
			int p = mP;
			StringBuilder mb = new StringBuilder();
			if(m!=null)
				mb.append(m);
			if(p>=0) {
				if(m != null)
					mb.append('\n');
				mb.append(Integer.toString(p)).append('%');
			}
			return mb.toString();
		}
	}
	public static enum ListenerEvent {CANCEL};
	public static enum ProgressEvent {SHOW_PROGRESS,HIDE_PROGRESS};
	public static interface IProgressDispatcher extends IEventDispatcherNL<ProgressParam> {};
	public static class ProgressDispatcher extends EventDispatcherNL<ProgressParam> implements IProgressDispatcher {
		/**
		 * Names ProgressParam as the parameter class of events sent through this dispatcher.
		 */
		@Override protected Class<?> getParamClass() {return ProgressParam.class;}
	}
}
