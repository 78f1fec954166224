/*
 * Connects the row lifecycle of SlowAdapter to a source. Filling a row draws the quick part and
 * asks the source to load the slow part. Releasing a position is passed on to the source. The
 * source's loaded callback redraws the rows that show that position. Subclasses supply holder
 * creation and the two drawing steps.
 */
package org.valterio.velo.lists;

import android.content.Context;
import android.view.View;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.lists2.SlowAdapter;

/**
 * Adapter over an {@link ISlowSource}: each row keeps a view holder (made once per view) and
 * shows the quick part at once and the slow part when it arrives. The source can be replaced.
 */
public abstract class SlowSourceAdapter<ViewHolder, Quick, Slow> extends SlowAdapter {
	@Nonnull
	private ISlowSource<Quick, Slow> mSource;
	/**
	 * One listener instance is kept, so the same object is registered on each source and can be
	 * unregistered from the old one.
	 */
	@Nonnull
	private final IListenerInt mLoadedListener = new IListenerInt() {
		@Override
		public void handle(int position) {
			onSlowDataLoaded(position);
		}
	};

	public SlowSourceAdapter(@Nonnull Context context, @Nonnull ISlowSource<Quick, Slow> source) {
		super(context);
		mSource = source;
		source.setOnSlowDataLoadedListener(mLoadedListener);
	}

	/**
	 * The old source's shown positions are released and its listener dropped.
	 */
	public void setSlowSource(@Nonnull ISlowSource<Quick, Slow> source) {
		// Release runs before the swap, so the release calls reach the old source, which still
		// holds those positions.
		releaseAllSlowData();
		// Detaching the listener stops late loads of the old source from redrawing rows that now
		// belong to the new one.
		mSource.setOnSlowDataLoadedListener(null);
		mSource = source;
		source.setOnSlowDataLoadedListener(mLoadedListener);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSource.getLenght();
	}

	@Override
	public Object getItem(int position) {
		return mSource.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mSource.getItemId(position);
	}

	@Override
	protected final void fillViewWithoutSlowData(@Nonnull View view, int position) {
		appendQuickDataToView(getViewHolder(view), mSource.getItem(position).quick, view, position);
		// The quick part is drawn first. If the slow part is already present, the source calls the
		// listener at once. The view was recorded for this position just before this call, so the
		// slow part is drawn onto it right away.
		mSource.startLoadSlowData(position);
	}

	@Override
	protected final void releaseSlowData(int position) {
		mSource.releaseSlowData(position);
	}

	@Override
	protected final void updateViewBySlowData(@Nonnull View view, int position) {
		Slow slow = mSource.getItem(position).slow;
		// When the item has no slow part, the row keeps only its quick part and nothing is drawn.
		if (slow != null) {
			appendSlowDataToView(getViewHolder(view), slow, view, position);
		}
	}

	@SuppressWarnings("unchecked")
	@Nonnull
	private ViewHolder getViewHolder(@Nonnull View view) {
		Object holder = view.getTag();
		// The holder is cached in the view's tag, so it is built once per inflated view and reused
		// when the view is recycled.
		if (holder == null) {
			holder = createViewHolderOfView(view);
			view.setTag(holder);
		}
		return (ViewHolder) holder;
	}

	@Nonnull
	protected abstract ViewHolder createViewHolderOfView(@Nonnull View view);

	protected abstract void appendQuickDataToView(@Nonnull ViewHolder viewHolder, @Nonnull Quick quick,
			@Nonnull View view, int position);

	protected abstract void appendSlowDataToView(@Nonnull ViewHolder viewHolder, @Nonnull Slow slow,
			@Nonnull View view, int position);
}
