/*
 * Specializes TrippleSource for daily graffiti. The quick item is a DailyLg, the slow item is a
 * decoded Bitmap, and the small slow item is the raw image bytes. getSlowParam gives the
 * downloader any cached bytes together with the preview URL, so it can decode them instead of
 * downloading. Of the destroy hooks, only the bitmap hook frees anything: it recycles the bitmap.
 */
package com.veltania.lg.daily;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.velo.lists.ILoadingQueue;
import org.valterio.velo.lists.TrippleSource;

public class DailySource extends TrippleSource<
		DailyLg,
		Bitmap,
		byte[],
		DailySource.DailySlowParam>
	{

	public DailySource(@Nonnull Collection<TrippleSource.Tripple<DailyLg, Bitmap, byte[]>> items, @Nonnull ILoadingQueue.IBgDownloader<DailySlowParam, Pair<Bitmap, byte[]>> downloader,
			int maxLoadedBitmapsCount) {
		super(items, downloader, maxLoadedBitmapsCount);
	}

	@Override
	protected long getItemId(@Nonnull DailyLg quick, int position) {
		// The id is the list position, not a server id, so ids refer to different graffiti
		// whenever the list is rebuilt or shifted.
		return position;
	}

	@Nonnull
	@Override
	protected DailySlowParam getSlowParam(@Nonnull DailyLg quick,
			@Nullable byte[] slowSmall, int position) {
		return new DailySlowParam(slowSmall, quick.previewUrl);
	}

	@Override
	protected void destroyQuickItem(@Nonnull DailyLg quick) {
		/* nothing particular to do */
	}

	@Override
	protected void destroySlowItem(@Nonnull Bitmap slow) {
		slow.recycle();
	}

	@Override
	protected void destroySlowSmallItem(@Nonnull byte[] slowSmall) {
		// byte array will be garbage collected by java machine
	}

	/**
	 * Equality and hash use only the URL. Two params for the same preview are equal whether or not
	 * they carry cached bytes.
	 */
	public static class DailySlowParam {
		@Nullable public final byte[] bytes;
		@Nonnull public final String url;

		public DailySlowParam(@Nullable byte[] bytes, @Nonnull String url) {
			super();
			this.bytes = bytes;
			this.url = url;
		}
		@Override
		public boolean equals(Object that) {
			final boolean isEquals;
			if (this == that) {
				isEquals = true;
			} else if (!(that instanceof DailySlowParam)) {
				isEquals = false;
			} else {
				isEquals = url.equals(((DailySlowParam)that).url);
			}
			return isEquals;
		}
		@Override
		public int hashCode() {
			return url.hashCode();
		}
	}

}
