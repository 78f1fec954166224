/*
 * Runs BcConnector and BcService together under Robolectric. Each test starts a task class through
 * the connector, then builds and starts the service by hand from the intent the connector sent.
 * The finish handler's events are collected into events and results. The three tasks cover both
 * task interfaces: one echoes an extra, one throws BcTaskException, and one spins until it is
 * cancelled. Results are awaited by idling the main looper, which is where the handler must run.
 */
package org.valterio.tool.bcops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BcServiceTest {
	/** velo form: one call with the env */
	public static class EchoTask implements org.valterio.velo.bcops.simple.IBcTask {
		@Override
		public Bundle execute(@Nonnull BcTaskEnv env) {
			Bundle b = new Bundle();
			b.putString("echo", env.extras.getString("text"));
			return b;
		}
	}

	/** tool form: init then execute() */
	public static class FailingTask implements IBcTask {
		@Override
		public void init(@Nonnull BcTaskEnv env) {
		}

		@Override
		public Bundle execute() throws BcTaskException {
			throw new BcTaskException("BcTaskException.noInternet");
		}
	}

	/**
	 * WaitCancelTask counts this down once it runs, so the test cancels only a task that has
	 * started. It is static because the task is handed over as a class, not as an instance. With a
	 * count of one, it serves a single run.
	 */
	static final CountDownLatch sStarted = new CountDownLatch(1);

	public static class WaitCancelTask implements org.valterio.velo.bcops.simple.IBcTask {
		@Override
		public Bundle execute(@Nonnull BcTaskEnv env) {
			sStarted.countDown();
			// The 30-second limit keeps a lost cancel from hanging the test. The returned flag
			// shows which way the loop ended.
			long end = System.currentTimeMillis() + 30000;
			while (!BcTaskHelper.isCancelled(env.ci) && System.currentTimeMillis() < end) {
				Thread.yield();
			}
			Bundle b = new Bundle();
			b.putBoolean("cancelled", BcTaskHelper.isCancelled(env.ci));
			return b;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Bundle> results = new ArrayList<>();
	private final List<String> events = new ArrayList<>();

	/**
	 * Robolectric does not run a started service by itself. So after startTask this helper takes
	 * the next started-service intent and drives create and startCommand with start id 1. The
	 * handler checks that it is on the main thread, records start and cancel events as strings,
	 * and adds result bundles to the list.
	 */
	private String start(BcConnector con, Class<? extends IBcTask> task, Intent intent) {
		String id = con.startTask(BcService.class, task, intent, event -> {
			assertTrue(Looper.myLooper() == Looper.getMainLooper());
			BcEventHelper.parseEvent(event, () -> events.add("start"), null, results::add,
					() -> events.add("cancel"), null);
		});
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(BcService.class, service).create().startCommand(0, 1);
		return id;
	}

	/**
	 * Idles the main looper every 10 ms, for up to 30 s, so that handler calls posted there run.
	 * Exactly one result must arrive. It is removed from the list so that the next start waits for
	 * its own result.
	 */
	private Bundle awaitResult() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (results.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, results.size());
		return results.remove(0);
	}

	@Test
	public void resultAndErrorReachFinishHandlerOnMainThread() throws Exception {
		BcConnector con = new BcConnector(app);
		start(con, EchoTask.class, new Intent().putExtra("text", "hi"));
		Bundle result = awaitResult();
		assertEquals("hi", result.getString("echo"));
		// A task that succeeds carries no error parcelable under BcService.error.
		assertNull(result.getParcelable("BcService.error"));
		assertTrue(events.contains("start"));

		start(con, FailingTask.class, new Intent());
		// The string given to BcTaskException comes back as the error's type field.
		ErrorParcelable err = awaitResult().getParcelable("BcService.error");
		assertNotNull(err);
		assertEquals("BcTaskException.noInternet", err.type);

		// the typical form hands the result bundle only
		final Bundle[] typical = {null};
		con.startTypicalTask(EchoTask.class, new Intent().putExtra("text", "t"), b -> typical[0] = b);
		// startTypicalTask returns no id and hands over only the result bundle. The service is
		// still started by hand, this time with start id 2.
		Robolectric.buildService(BcService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		long end = System.currentTimeMillis() + 30000;
		while (typical[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("t", typical[0].getString("echo"));
		con.destroy();
	}

	@Test
	public void cancelReachesTheRunningTask() throws Exception {
		BcConnector con = new BcConnector(app);
		String id = start(con, WaitCancelTask.class, new Intent());
		// Waits until the task is running, so the cancel reaches a running task rather than a
		// queued one.
		assertTrue(sStarted.await(30, TimeUnit.SECONDS));
		con.cancelTask(id);
		assertTrue(awaitResult().getBoolean("cancelled"));
		assertTrue(events.contains("cancel"));
		con.destroy();
	}
}
