/*
 * Binds friends from FriendsSource to rows in two passes: appendQuickDataToView sets the name,
 * clears the avatar and shows a spinner. updateViewBySlowData later fills in the avatar bitmap and
 * hides the spinner. Rows are stretched to the width of their parent, or to the width of the list
 * given to setListView when the row has no parent yet.
 */
package com.veltania.lg.vk;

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
    private FriendsSource mSource;
    /**
     * Fallback width source for rows without a parent; while it is null, such rows keep their
     * width.
     */
    @Nullable
    private View mLv;

    public FriendsListAdapter(@Nonnull Context context,
                              @Nonnull FriendsSource source) {
        super(context, source, source);
        mSource = source;
    }

    public void setListView(View lv) {
        mLv = lv;
    }

    @Override
    public Friend getItem(int position) {
        return (Friend) super.getItem(position);
    }

    @Override
    protected int getItemViewResId() {
        return R.layout.item_vk_friendslist;
    }

    @Override
    final protected void updateViewBySlowData(@Nonnull View v, int position) {
        ImageView imageView = (ImageView) v.findViewById(
                R.id.item_vk_friendslist_imageView);
        final Bitmap avatar = (Bitmap) mSource.getSlowItem(position);
        imageView.setImageBitmap(avatar);
        v.findViewById(R.id.item_vk_friendslist_progress)
                .setVisibility(View.GONE);
    }

    @Override
    protected void appendQuickDataToView(View v, int position) {
        Friend u = mSource.getItem(position);
        TextView tv = (TextView) v.findViewById(R.id.item_vk_friendslist_text);
        tv.setText(u.name);
        View progressView = v.findViewById(R.id.item_vk_friendslist_progress);
        ImageView imageView = (ImageView) v.findViewById(R.id.item_vk_friendslist_imageView);
        // List rows are recycled, so the image is cleared here; without this a row could show
        // another friend's avatar until the slow data arrives.
        imageView.setImageBitmap(null);
        progressView.setVisibility(View.VISIBLE);

        ViewParent p = v.getParent();
        View w;
        if (p != null && p instanceof View) {
            w = (View) p;
        } else {
            w = mLv;
        }
        if (w != null) {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            if (layoutParams == null) {
                v.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT));
                layoutParams = v.getLayoutParams();
            }
            // The width is copied only when the reference view is laid out; 0 means it has not
            // been measured, and the existing width stays.
            if (w.getWidth() > 0) {
                layoutParams.width = w.getWidth();
            }
        }
    }
}
