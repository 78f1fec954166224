package com.veltania.lg.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valterio.velo.events.PairListeners;
import org.valterio.velo.lists.ILoadingQueue;
import org.valterio.velo.lists.TrippleSource;

@RunWith(RobolectricTestRunner.class)
public class DailySourceTest {
	/** holds the requests; the test answers them */
	static class Downloader implements ILoadingQueue.IBgDownloader<DailySource.DailySlowParam, Pair<Bitmap, byte[]>> {
		final List<DailySource.DailySlowParam> params = new ArrayList<>();
		final List<PairListeners.IListenerBooleanObject<Pair<Bitmap, byte[]>>> handlers = new ArrayList<>();
		int cancels;

		@Override
		public void loadSlowData(@Nonnull DailySource.DailySlowParam param,
				@Nonnull PairListeners.IListenerBooleanObject<Pair<Bitmap, byte[]>> handler) {
			params.add(param);
			handlers.add(handler);
		}

		@Override
		public void cancelLoadingSlowData() {
			cancels++;
		}

		void answer(int i, byte[] bytes) {
			// Each answer brings a fresh 2x2 bitmap, so recycling can be checked per item.
			handlers.get(i).handle(true, new Pair<>(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), bytes));
		}
	}

	private static DailyLg lg(int i) {
		return new DailyLg("g" + i, "url" + i, "big" + i, "2014030" + i, "author", "file" + i);
	}

	@Test
	public void loadsSlowItemsOnDemandAndReleasesThemPastLimit() {
		List<TrippleSource.Tripple<DailyLg, Bitmap, byte[]>> items = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			items.add(new TrippleSource.Tripple<DailyLg, Bitmap, byte[]>(lg(i), null, null));
		}
		Downloader dl = new Downloader();
		// 2 is how many loaded slow items are kept before released ones are destroyed.
		DailySource source = new DailySource(items, dl, 2);
		List<Integer> loaded = new ArrayList<>();
		source.setOnSlowDataLoadedListener(loaded::add);

		// one load at a time, in the order asked
		assertFalse(source.startLoadSlowData(0));
		assertFalse(source.startLoadSlowData(1));
		assertEquals(1, dl.params.size());
		assertEquals("url0", dl.params.get(0).url);
		byte[] bytes0 = {0};
		dl.answer(0, bytes0);
		assertEquals(List.of(0), loaded);
		Bitmap slow0 = source.getItem(0).slow;
		// Answering one load starts the next queued one.
		assertEquals(2, dl.params.size());
		assertEquals("url1", dl.params.get(1).url);
		dl.answer(1, new byte[] {1});

		// a released position that still waits is not loaded; a loaded one answers at once
		source.startLoadSlowData(2);
		source.startLoadSlowData(3);
		source.releaseSlowData(3);
		// true: position 0 is already loaded, and the listener is called again at once.
		assertTrue(source.startLoadSlowData(0));
		assertEquals(List.of(0, 1, 0), loaded);

		// past the limit of 2 loaded, released slow items are destroyed (oldest first), small kept
		source.releaseSlowData(0);
		dl.answer(2, new byte[] {2});
		// Still 3 requests: released position 3 was never asked for.
		assertEquals(3, dl.params.size());
		assertNull(source.getItem(0).slow);
		assertTrue(slow0.isRecycled());
		// The small bytes outlive the destroyed bitmap so a reload can use them.
		assertSame(bytes0, source.getTripple(0).slowSmall);
		assertEquals(2, (int) loaded.get(3));

		// loading it again goes by the kept bytes
		source.startLoadSlowData(0);
		assertSame(bytes0, dl.params.get(3).bytes);

		// releasing the running load cancels it; its late answer is dropped
		source.releaseSlowData(0);
		assertEquals(1, dl.cancels);
		dl.answer(3, bytes0);
		assertNull(source.getItem(0).slow);
	}
}
