package com.veltania.lg.activities.base;

import android.content.Intent;

import com.veltania.lg.app.AppKiller;
import com.veltania.lg.app.progress.ISimpleAsyncTask;
import com.veltania.lg.app.progress.Progress;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;

/**
 * Prepares what an intent points at (a drawing to import) with a background task showing
 * progress. The handler gets the answer, or getNoAnswer() when the intent can't be used, the task
 * fails or it is cancelled.
 */
public abstract class LGPreparator<T> {
	private Progress.IProgressHandler mPh;
	private AppKiller mKiller;
	private ISimpleAsyncTask<T> mTask;

	public LGPreparator(Progress.IProgressHandler ph, AppKiller killer) {
		mPh = ph;
		mKiller = killer;
	}

	public void prepare(@Nonnull Intent intent, @Nonnull final Listeners.INistener<T> handler) {
		createSync(intent);
		ISimpleAsyncTask<T> task = createOpeningTask();
		if (task == null) {
			handler.handle(getNoAnswer());
			return;
		}
		mTask = task;
		task.init(new Listeners.IListener<T>() {
			@Override
			public void handle(@Nullable T answer) {
				mTask = null;
				handler.handle(answer != null ? answer : getNoAnswer());
			}
		}, new Listeners.IListener<Throwable>() {
			@Override
			public void handle(@Nullable Throwable e) {
				mTask = null;
				handler.handle(getNoAnswer());
			}
		}, true, true, mPh, mKiller);
		task.execute();
	}

	public void cancel() {
		if (mTask != null) {
			mTask.cancelSafety(true);
			mTask = null;
		}
	}

	@Nonnull
	protected abstract T getNoAnswer();

	/**
	 * Reads what the task needs from the intent, on the UI thread.
	 */
	protected abstract void createSync(Intent intent);

	/**
	 * Returns null when the intent can't be used.
	 */
	protected abstract ISimpleAsyncTask<T> createOpeningTask();
}
