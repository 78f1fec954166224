/*
 * Shows only the name, caption and link as plain text with a Share button, whereas the SDK loads
 * Facebook's feed dialog in a web view; other parameters, such as to, are posted but not shown.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK 3.x WebDialog (not the real SDK): the feed dialog shows the post
 * with a "Share" button; sharing posts it to the stand-in server's feed, cancelling the dialog
 * reports FacebookOperationCanceledException.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private OnCompleteListener mListener;
	private boolean mCompleted;

	private WebDialog(Context context, final Session session, final Bundle params) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(params.getString("name") + "\n" + params.getString("caption") + "\n" + params.getString("link"));
		layout.addView(text);
		Button share = new Button(context);
		share.setText("Share");
		layout.addView(share);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Request(session, "feed", params, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphObject answer = response.getGraphObject();
						Object postId = answer == null ? null : answer.getProperty("post_id");
						if (postId == null) {
							complete(null, new FacebookException("The feed post failed"));
						} else {
							Bundle values = new Bundle();
							values.putString("post_id", postId.toString());
							complete(values, null);
						}
						dismiss();
					}
				}).executeAsync();
			}
		});
	}

	private void complete(Bundle values, FacebookException error) {
		if (!mCompleted && mListener != null) {
			mCompleted = true;
			mListener.onComplete(values, error);
		}
	}

	public static class FeedDialogBuilder {
		private final Context mContext;
		private final Session mSession;
		private final Bundle mParams;
		private OnCompleteListener mListener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			mContext = context;
			mSession = session;
			mParams = parameters == null ? new Bundle() : new Bundle(parameters);
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public FeedDialogBuilder setTo(String id) {
			mParams.putString("to", id);
			return this;
		}

		public WebDialog build() {
			WebDialog dialog = new WebDialog(mContext, mSession, mParams);
			dialog.mListener = mListener;
			return dialog;
		}
	}
}
