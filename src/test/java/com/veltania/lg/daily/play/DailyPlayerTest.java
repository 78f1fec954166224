/*
 * Tests DailyPlayer with a stub guide and a listener that records posted runnables instead of
 * running them, so the test can count pending frame callbacks. A pause and a resume before the
 * pending callback runs must not post a second one. Running the one pending callback must then
 * post exactly one successor, so only one loop is alive.
 */
package com.veltania.lg.daily.play;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyPlayerTest {
	/** Ten actions of a hundred frames, always ready. */
	static class Guide implements IDailyPlayerLgGuide {
		/**
		 * Current action index: moveToFirstAction zeroes it, moveToNextAction adds one, and
		 * isAfterLastAction holds from 10 on.
		 */
		int action;

		public int getActionsNumber() { return 10; }
		public boolean isReady() { return true; }
		public void moveToFirstAction() { action = 0; }
		public void moveToNextAction(@Nonnull Rect rect) { action++; }
		public boolean isAfterLastAction() { return action >= 10; }
		public int getCurrentActionIndex() { return action; }
		public int getCurrentActionLength() { return 100; }
		public void setFrameIndex(int index, @Nonnull Rect rect) { }
	}

	@Test
	public void pauseAndResumeWithinOneIntervalKeepOneLoop() {
		final List<Runnable> posted = new ArrayList<>();
		DailyPlayer player = new DailyPlayer(new Guide(), new DailyPlayer.PlayerListener() {
			@Override
			public void onPostDelay(@Nonnull Runnable r, long delay) {
				posted.add(r);
			}
		}, 1);
		player.play();
		// play posts the first frame callback at once.
		assertEquals(1, posted.size());
		player.pauseResume();
		player.pauseResume();
		assertEquals(1, posted.size());
		// Running the single pending callback must queue exactly one replacement; two here would
		// mean the pause and resume had started a second loop.
		posted.remove(0).run();
		assertEquals(1, posted.size());
	}
}
