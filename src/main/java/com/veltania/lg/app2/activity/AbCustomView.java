/*
 * A LinearLayout that inflates an icon, a title and an arrow-and-icon area into itself, then
 * exposes setters for the title, the icon and an up-click handler. On every layout pass it
 * compares its own width with the widths of its children and hides the title, the icon or both
 * when they do not fit.
 */
package com.veltania.lg.app2.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltania.lg.R;

import org.valterio.tool.events.Listeners;

public class AbCustomView extends LinearLayout {
	private TextView mTextView;
	private ImageView mIconView;
	private View mArrowAndIcon;
	private View mUpClickable; 
	
	public AbCustomView(Context context) {
		super(context);
		
		create();
	}

	public AbCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		create();
	}
	
	/**
	 * Both constructors call this, so the child views exist before any setter runs. The inflate
	 * call attaches the layout to this view, which lets findViewById see the new children.
	 * mArrowAndIcon and mUpClickable resolve to the same view.
	 */
	private void create() {
		LayoutInflater f = LayoutInflater.from(getContext());
		f.inflate(R.layout.control_ab_custom, this, true);
		
		mIconView = (ImageView) findViewById(R.id.ab_custom_icon);
		mTextView = (TextView) findViewById(R.id.ab_custom_title);
		mArrowAndIcon = findViewById(R.id.ab_custom_arrowAndIcon);
		mUpClickable = findViewById(R.id.ab_custom_arrowAndIcon);
	}
	
	public void setTitle(int id) {
		// Id 0 is not resolved as a resource; a single space is written instead.
		if (id != 0) {
			mTextView.setText(id);
		} else {
			mTextView.setText(" ");
		}
	}
	
	public void setTitle(String title) {
		mTextView.setText(title);
	}
	
	public void setIcon(int id) {
		mIconView.setImageResource(id);		
	}
	
	public void setIcon(Drawable dr) {
		mIconView.setImageDrawable(dr);		
	}
	
	/**
	 * A null handler removes the click listener, and any other handler is wrapped so that a click
	 * calls handle().
	 */
	public void setOnUpHandler(final Listeners.IListenerVoid handler) {
		if (handler == null) {
			mUpClickable.setOnClickListener(null);
		} else {
			mUpClickable.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					handler.handle();
				}
			});
		}		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Widths are read after super.onLayout, so they reflect this pass. For example, with
		// myWidth 300, afterArrowWidth 120 and titleWidth 200, the sum 320 exceeds 300, so the
		// title is hidden; the icon stays visible because 300 > 120. INVISIBLE keeps each child's
		// space, so measured widths stay stable between passes.
		int myWidth = getWidth();
		int afterArrowWidth = mArrowAndIcon.getWidth();
		int titleWidth = mTextView.getWidth();
		
		if (myWidth < afterArrowWidth + titleWidth) {
			mTextView.setVisibility(View.INVISIBLE);
		} else {
			mTextView.setVisibility(View.VISIBLE);
		}
		
		if (myWidth <= afterArrowWidth) {
			mIconView.setVisibility(View.INVISIBLE);			
		} else {
			mIconView.setVisibility(View.VISIBLE);
		}
		
	}
}
