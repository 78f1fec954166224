/*
 * Each start command reads the op id and task class from the extras, counts the task as running
 * and hands it to a cached thread pool. The static op map is shared by the connector side and the
 * worker threads under its own lock. registerOp adds an entry, cancelOp flips it, and runTask
 * removes it before the "finish" broadcast. The running count changes only on the main thread, and
 * the service stops itself when the count drops to zero.
 */
package org.valterio.tool.bcops;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.log.Log;

/**
 * Runs the task named in the start intent (an index of {@link #TASK_TYPES}) on a worker thread
 * and broadcasts, in-process, its events: "start", "progress", "cancel" when cancel reaches it
 * and "finish" with the result bundle, or with an {@link ErrorParcelable} under "BcService.error"
 * when it threw. A velo task runs by execute(env), a tool task by init(env) and execute().
 */
public class BcService extends Service {
	public static final String ACTION_EVENT = "org.valterio.tool.bcops.BcService.event";

	static final BcTypeTaskManager TASK_TYPES = new BcTypeTaskManager();

	/** Started and not yet finished ops, with their cancel flags. */
	private static final Map<String, Boolean> sOps = new HashMap<String, Boolean>();

	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private Handler mMainHandler;
	private int mRunning;
	private int mLastStartId;

	static void registerOp(@Nonnull String opId) {
		synchronized (sOps) {
			sOps.put(opId, Boolean.FALSE);
		}
	}

	/**
	 * Marks the op cancelled, so its ICancelledInfo answers true, and broadcasts "cancel".
	 */
	static void cancelOp(@Nonnull Context context, @Nonnull String opId) {
		synchronized (sOps) {
			// A cancel for an op that is unknown or already finished does nothing and broadcasts
			// nothing.
			if (!sOps.containsKey(opId)) {
				return;
			}
			sOps.put(opId, Boolean.TRUE);
		}
		broadcast(context, opId, "cancel", null);
	}

	private static boolean isOpCancelled(@Nonnull String opId) {
		synchronized (sOps) {
			// An op missing from the map, as after it has finished, counts as not cancelled.
			return Boolean.TRUE.equals(sOps.get(opId));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The newest start id is kept so that stopSelf(int) stops the service only if no later
		// start has arrived.
		mLastStartId = startId;
		final Bundle extras = intent == null ? null : intent.getExtras();
		final String opId = extras == null ? null : extras.getString("BcService.opId");
		final Class<? extends IBcTask> cl = extras == null ? null
				: TASK_TYPES.getTypeByIndex(extras.getInt("BcService.opTypeId", -1));
		if (opId == null || cl == null) {
			Log.w(getClass(), "Start intent names no known task");
			// A bad intent stops the service only when no task is running, so running tasks are
			// not cut off.
			if (mRunning == 0) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		mRunning++;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				runTask(opId, cl, extras);
				// The count is lowered on the main thread, where onStartCommand raises it, so both
				// sides use one counter without a lock.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mRunning--;
						if (mRunning == 0) {
							stopSelf(mLastStartId);
						}
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mExecutor.shutdown();
		super.onDestroy();
	}

	private void runTask(@Nonnull final String opId, @Nonnull Class<? extends IBcTask> cl, @Nullable Bundle extras) {
		final Context context = getApplicationContext();
		broadcast(context, opId, "start", null);
		Bundle result;
		try {
			IListenerInt ph = new IListenerInt() {
				@Override
				public void handle(int value) {
					Bundle b = new Bundle();
					b.putInt("BcService.progressData", value);
					broadcast(context, opId, "progress", b);
				}
			};
			ICancelledInfo ci = new ICancelledInfo() {
				@Override
				public boolean isCancelled() {
					return isOpCancelled(opId);
				}
			};
			IBcTask.BcTaskEnv env = new IBcTask.BcTaskEnv(extras, this,
					new BcToaster(context, mMainHandler), ph, ci);
			// The task class needs a no-argument constructor; it may be private, because
			// setAccessible lifts the access check.
			Constructor<? extends IBcTask> constructor = cl.getDeclaredConstructor();
			constructor.setAccessible(true);
			IBcTask task = constructor.newInstance();
			if (task instanceof org.valterio.velo.bcops.simple.IBcTask) {
				result = ((org.valterio.velo.bcops.simple.IBcTask) task).execute(env);
			} else {
				task.init(env);
				result = task.execute();
			}
			// A null result becomes an empty Bundle, so "finish" always carries a result.
			if (result == null) {
				result = new Bundle();
			}
		} catch (Throwable e) {
			// Any Throwable, including a failed reflective construction, is sent as an error
			// parcel in the result instead of escaping the worker thread.
			Log.w(getClass(), "Task " + cl.getName() + " failed", e);
			result = new Bundle();
			result.putParcelable("BcService.error", new ErrorParcelable(e));
		}
		// The op leaves the map before "finish" is sent, so a cancel that arrives afterwards finds
		// nothing.
		synchronized (sOps) {
			sOps.remove(opId);
		}
		Bundle b = new Bundle();
		b.putBundle("BcService.result", result);
		broadcast(context, opId, "finish", b);
	}

	private static void broadcast(@Nonnull Context context, @Nonnull String opId, @Nonnull String event,
			@Nullable Bundle data) {
		Intent intent = new Intent(ACTION_EVENT);
		if (data != null) {
			intent.putExtras(data);
		}
		// The op id and event name are put after the data, so a data key with the same name cannot
		// replace them.
		intent.putExtra("BcService.opId", opId);
		intent.putExtra("BcService.event", event);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
