/*
 * Contract for a cancellable background task: init stores the result and error listeners, progress
 * options, handler and killer, then execute starts the work.
 */
package com.veltania.lg.app.progress;

import com.veltania.lg.app.AppKiller;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners;

public interface ISimpleAsyncTask<Answer> extends ICancelledInfo {
	void init(Listeners.IListener<Answer> successHandler, Listeners.IListener<Throwable> errorHandler, boolean showProgress, boolean isProgressCancelable,
		Progress.IProgressHandler ph, AppKiller killer);
	void execute();
	boolean cancelSafety(boolean mayInterruptIfRunning);
}
