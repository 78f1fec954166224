/*
 * List adapter for friend rows over a FriendsSource, which serves SlowSourceAdapter both as the
 * quick-data source for names and as the slow-data source for bitmaps. A row first gets its name,
 * an empty image and a visible spinner. When the bitmap for that position arrives,
 * updateViewBySlowData shows it and hides the spinner.
 */
package com.veltania.lg.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltania.lg.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.lists2.SlowSourceAdapter;

public class FriendsListAdapter extends SlowSourceAdapter {

	@Nonnull
	private IFriendsSource mSource;
	
	@Nullable
	private View mLv;
	
	public FriendsListAdapter(
			@Nonnull final Context context,
			@Nonnull final FriendsSource source) {

		super(context, source, source);
		mSource = source;
	}

	/**
	 * The list view serves only as a fallback for the row width when the row has no View parent
	 * yet.
	 */
	public void setListView(final View lv) {
		mLv = lv;
	}

	@Override
	public Friend getItem(final int position) {
		return (Friend)super.getItem(position);
	}

	@Override
	protected int getItemViewResId() {
		return R.layout.item_vk_friendslist;
	}
	
	@Override
	protected final void updateViewBySlowData(final @Nonnull View view, final int position) {
		final ImageView imageView = (ImageView)view.findViewById(R.id.item_vk_friendslist_imageView);
		imageView.setImageBitmap((Bitmap)mSource.getSlowItem(position));

		final View progressView = view.findViewById(R.id.item_vk_friendslist_progress);
		progressView.setVisibility(View.GONE);
	}

	@Override
	protected void appendQuickDataToView(final View v, final int position) {
		final Friend u = mSource.getItem(position);

		final TextView tv = (TextView)v.findViewById(R.id.item_vk_friendslist_text);
		tv.setText(u.name);

		final View progressView = v.findViewById(R.id.item_vk_friendslist_progress);

		final ImageView iv = (ImageView)v.findViewById(R.id.item_vk_friendslist_imageView);
		iv.setImageBitmap(null);		
		progressView.setVisibility(View.VISIBLE);

		// Rows take the width of their parent, or of the list set through setListView; a width of
		// 0 means the view is not yet measured, so the FILL_PARENT params are kept.
		View view;
		final ViewParent parent = v.getParent();
		if (parent != null && parent instanceof View) {
			view = (View)parent;
		} else {
			view = mLv;
		}
		if (view != null) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			if (lp == null) {
				v.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
				lp = v.getLayoutParams();
			}		
			if (view.getWidth() > 0) {
				lp.width = view.getWidth();
			}
		}		
	}

}
