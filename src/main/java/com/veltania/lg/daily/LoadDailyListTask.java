/*
 * Fetches one page of daily graffiti. createIntent packs offset, count and width. execute sends
 * them as HTTP parameters to the daily list URL, parses the JSON response into DailyLg objects and
 * returns them in a bundle. parseResult reads that list back out. Any failure gives a null bundle,
 * which DailyModel treats as nothing loaded.
 */
package com.veltania.lg.daily;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import az.jsoft.util.text.Transliteration;

import com.veltania.lg.app.AppAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.valterio.velo.bcops.simple.IBcTask;
import org.valterio.tool.log.Log;
import org.valterio.velo.net.Network;

/**
 * Load {@link DailyLg} list for some amount and offset.
 */
public class LoadDailyListTask implements IBcTask {

	/**
	 * These keys serve both as intent extra names and as HTTP parameter names.
	 */
	private static final String BF_COUNT = "count";
	private static final String BF_OFFSET = "offset";
	private static final String BF_GRAFFITIES = "graffities";
	private static final String BF_WIDTH = "width";

	@Nonnull
	public static Intent createIntent(int offset, int count, int width) {
		Intent intent = new Intent();
		intent.putExtra(BF_OFFSET, offset);
		intent.putExtra(BF_COUNT, count);
		intent.putExtra(BF_WIDTH, width);
		return intent;
	}

	@Nullable
	public static List<DailyLg> parseResult(@Nullable Bundle result) {
		final List<DailyLg> list;
		if (result == null) {
			list = null;
		} else {
			list = result.getParcelableArrayList(BF_GRAFFITIES);
		}
		return list;
	}

	@Override
	@Nullable
	public Bundle execute(@Nonnull BcTaskEnv env) {
		Bundle b;
		b = null;
		final Bundle extras = env.extras;
		final AppAgent agent = new AppAgent(env.context);

		// Without extras or keys, the task asks for offset 0, count 10 and width 700.
		final int offset = (extras == null) ? 0 : extras.getInt(BF_OFFSET, 0);
		final int count = (extras == null) ? 10 : extras.getInt(BF_COUNT, 10);
		final int width = (extras == null) ? 700 : extras.getInt(BF_WIDTH, 700);

		Map<String,String> httpParams = new HashMap<String, String>();
		httpParams.put(BF_OFFSET, Integer.toString(offset));
		httpParams.put(BF_COUNT, Integer.toString(count));
		httpParams.put(BF_WIDTH, Integer.toString(width));

		try {
			final InputStream is = Network.download(agent.getResources(), agent.getSslStoreId(), agent.getDailyListUrl(), httpParams);
			final String str = Network.readStringAndCloseStream(is);
			final JSONObject result = new JSONObject(str);
			final JSONObject resp = result.getJSONObject("response");
			final JSONArray lgd = resp.getJSONArray("lgd");
			// The preview and file prefixes are prepended to each item's relative paths below.
			String previewServer = resp.getString("preview_prefix");
			if (previewServer == null) {
				previewServer = "";
			}
			String fileServer = resp.getString("file_prefix");
			if (fileServer == null) {
				fileServer = "";
			}

			JSONObject item;

			final boolean isRus = isRussian(env.context);
			String serverId;
			String date;
			String prewiewPostfix;
			String biggerPreviewPostfix;
			String authorName;
			String file;
			ArrayList<DailyLg> list = new ArrayList<DailyLg>();
			final int len = lgd.length();
			for (int i = 0; i < len; i++) {
				item = lgd.getJSONObject(i);
				serverId = item.optString("gid", null);
				date = item.optString("date", null);
				prewiewPostfix = item.optString("preview", null);
				biggerPreviewPostfix = item.optString("preview_big", null);
				authorName = item.optString("author", null);
				file = item.optString("file", null);
				// When the device language is not Russian, author names are transliterated to
				// Latin letters.
				if (!isRus && authorName != null) {
					authorName = Transliteration.ru2en(authorName);
				}
				// An item missing any of the six fields is skipped silently, and the rest of the
				// page is kept.
				if (serverId != null && date != null && authorName != null && prewiewPostfix != null
						&& biggerPreviewPostfix != null && file != null) {
					final DailyLg lg;
					lg = new DailyLg(serverId, previewServer + prewiewPostfix,
							previewServer + biggerPreviewPostfix, date, authorName, (fileServer + file));
					list.add(lg);
				}
			}
			b = new Bundle();
			b.putParcelableArrayList(BF_GRAFFITIES, list);
		} catch (Exception e) {
			Log.w(e);
			// nothing to do
		}

		return b;
	}

	/**
	 * Uses the configuration locale and falls back to the default locale when it is null.
	 */
	private static boolean isRussian(final Context context) {
		final Resources res = context.getResources();
		final Configuration cfg = res.getConfiguration();
		Locale loc = cfg.locale;
		if (loc == null) {
			loc = Locale.getDefault();
		}
		return "ru".equals(loc.getLanguage());
	}
}
