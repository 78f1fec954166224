package org.valterio.tool.lists2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import javax.annotation.Nonnull;

/**
 * Adapter that keeps the row views the list hands back and only fills them with the data of a
 * position; a new row is inflated from getItemViewResId().
 */
public abstract class KeepViewAdapter extends BaseAdapter {
	@Nonnull
	private final Context mContext;

	protected KeepViewAdapter(@Nonnull Context context) {
		mContext = context;
	}

	@Nonnull
	protected Context getContext() {
		return mContext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled view is filled as it is, so every row must come from the one layout.
		if (view == null) {
			// false: the list adds the row itself, and the parent only gives the layout params.
			view = LayoutInflater.from(mContext).inflate(getItemViewResId(), parent, false);
		}
		fillViewByData(view, position);
		return view;
	}

	protected abstract int getItemViewResId();

	protected abstract void fillViewByData(@Nonnull View view, int position);
}
