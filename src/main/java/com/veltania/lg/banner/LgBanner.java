/*
 * Shows an image banner. The constructor adds a hidden ImageView, reads image and href from the
 * JSON and starts LoadBitmapTask. When the bitmap arrives the view is shown, and a tap opens href
 * with ACTION_VIEW. start and stop do nothing, and destroy cancels a pending load and recycles the
 * bitmap.
 */
package com.veltania.lg.banner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veltania.lg.vk.LoadBitmapTask;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class LgBanner implements ISubBanner {

	private IBcConnector mBcConnector;
	private ImageView mIv;
	private String mGetImageTaskId;
	private String mHrefUrl;
	private String mImageUrl;
	private Bitmap mBitmap;
	private boolean mIsDestroyed;

	public LgBanner(ViewGroup container, String jsonText, IBcConnector connector) {
		mBcConnector = connector;
		mIv = new ImageView(container.getContext());
		// GONE takes no space, so a failed load or bad JSON leaves no empty gap in the container.
		mIv.setVisibility(View.GONE);
		container.addView(mIv);
		// If image or href is missing, the JSONException is only logged: the view stays hidden and
		// no load starts.
		try {
			JSONObject json = new JSONObject(jsonText);
			mImageUrl = json.getString("image");
			mHrefUrl = json.getString("href");
			mIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mHrefUrl));
					v.getContext().startActivity(browserIntent);
				}
			});

			Intent taskIntent = LoadBitmapTask.createIntent(mImageUrl);
			mGetImageTaskId = mBcConnector.startTypicalTask(LoadBitmapTask.class, taskIntent, new Listeners.IListener<Bundle>() {
				@Override
				public void handle(@Nullable Bundle ev) {
					if (mIsDestroyed) {
						return;//simplistic mutual access lock
					}
					mGetImageTaskId = null;
					// A null bitmap from a failed load keeps the view hidden.
					mBitmap = LoadBitmapTask.extractBitmapFromResult(ev);
					if (mBitmap != null) {
						mIv.setImageBitmap(mBitmap);
						mIv.setVisibility(View.VISIBLE);
					}
				}
			});

		} catch (JSONException exception) {
			Log.i(getClass(), "JSONException: " + exception.getMessage());
		}
	}

	@Override
	public void start() {
		//do nothing
	}

	@Override
	public void stop() {
		//do nothing
	}

	@Override
	public void destroy() {
		if (mGetImageTaskId != null) {
			mBcConnector.unsubscribeTask(mGetImageTaskId);
			mBcConnector.cancelTask(mGetImageTaskId);
			mGetImageTaskId = null;
		}
		mBcConnector = null;
		// The image is detached from the view before the bitmap is recycled, so the view is never
		// left drawing a recycled bitmap.
		if (mIv != null) {
			mIv.setImageBitmap(null);
			mIv = null;
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		// Makes the load callback return at once if it still arrives after destroy.
		mIsDestroyed = true;
	}

}
