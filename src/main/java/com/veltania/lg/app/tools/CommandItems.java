package com.veltania.lg.app.tools;

import android.app.Activity;
import android.view.View;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class CommandItems {

	@Nonnull
	private IItem[] mItems;
	
	
	
	public CommandItems(@Nonnull IItem[] items) {
		super();
		mItems = items;
	}



	public boolean handleMenuItem(MenuItem item) {
		int id = item.getItemId();
        for (int i = 0; i < mItems.length; i++) {
        	// The first item whose ids include the menu id handles it; later matches are never
        	// called.
        	if(mItems[i].matches(id)) {
        		mItems[i].handle();
        		return true;
        	}
        }
        return false;
	}



	public void subscribe(Activity activity) {
		for (int i = 0; i < mItems.length; i++) {
			mItems[i].subscribe(activity);
		}
	}
	
	
	/**
	 * Command item, used by active element of menu
	 * Has identifier to bind it to menu
	 *
	 */
	public static interface IItem extends Listeners.IListenerVoid {
		boolean matches(int id);
		void subscribe(Activity activity);
	}
	
	private static abstract class Item implements IItem {
		private int[] mIds;

		public Item(int[] ids) {
			mIds = ids;
		}

		@Override
		public boolean matches(int id) {
			for(int i=0; i<mIds.length; i++)
				if(mIds[i]==id)
					return true;
			return false;
		}
		
		@Override
		public void subscribe(Activity activity){
			// A view missing from the layout gives null, which the subclass subscribe skips.
			for (int i = 0; i < mIds.length; i++)
	            subscribe(activity.findViewById(mIds[i]));
			
	        // Views in a custom action bar sit outside the activity layout, so they are searched
	        // for separately.
	        if(activity instanceof AppCompatActivity) {
	        	if(((AppCompatActivity)activity).getSupportActionBar()!=null){
			        View customView = ((AppCompatActivity)activity).getSupportActionBar().getCustomView();
			        if (customView != null)
				        for (int i = 0; i < mIds.length; i++)
				        	subscribe(customView.findViewById(mIds[i]));
	        	}
	        }
		}
		
		protected abstract void subscribe(View view);
		
	}
	
	/**
	 * Help class to handle click on button or menu item.
	 * 
	 * When command is attached to some view, this view gets onClick listener, 
	 * that calls command when button is clicked. <br/>
	 * Menu items with the same identifiers are handled via {@link CommandItems#handleMenuItem(MenuItem)}.
	 */
	public static class ClickItem extends Item implements IItem {
		
		private Listeners.IListenerVoid mHandler;
		
		public ClickItem(int id1, int id2, Listeners.IListenerVoid handler) {
			this(new int[]{id1,id2},  handler);
		}
		
		public ClickItem(int id, Listeners.IListenerVoid handler) {
			this(new int[]{id},  handler);
		}

		public ClickItem(int[] ids, Listeners.IListenerVoid handler) {
			super(ids);
			mHandler = handler;
		}
		
		public ClickItem(int id, Object target, String methodName) {
			this(new int[]{id}, target, methodName);
		}
		
		public ClickItem(int id1, int id2, Object target, String methodName) {
			this(new int[]{id1,id2}, target, methodName);
		}

		public ClickItem(int[] ids, Object target, String methodName) {
			super(ids);
			// When the target has no public method of that name, the handler stays null and clicks
			// do nothing; the missing method is logged.
			try {
				mHandler = new MethodBasedHandler(target, methodName);
			} catch (NoSuchMethodException e) {
				Log.w(CommandItems.class, "No public method " + methodName + "()", e);
				mHandler = null;
			}
		}
		
		public void handle() {
			if(mHandler!=null)
				mHandler.handle();
		}

		@Override
		protected void subscribe(View view){
			if(view!=null)
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ClickItem.this.handle();
					}
				});
		}
		
	}
	
	public static class LongClickItem extends ClickItem implements IItem {
		
		public LongClickItem(int id1, int id2, Listeners.IListenerVoid handler) {
			super(id1, id2,  handler);
		}
		
		public LongClickItem(int id, Listeners.IListenerVoid handler) {
			super(id,  handler);
		}

		public LongClickItem(int[] ids, Listeners.IListenerVoid handler) {
			super(ids,  handler);
		}
		
		public LongClickItem(int id, Object target, String methodName) {
			super(id, target, methodName);
		}
		
		public LongClickItem(int id1, int id2, Object target, String methodName) {
			super(id1, id2, target, methodName);
		}

		public LongClickItem(int[] ids, Object target, String methodName) {
			super(ids, target, methodName);
		}
		
		@Override
		protected void subscribe(View view){
			if(view!=null)
				view.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						LongClickItem.this.handle();
						// Returning true marks the long click as consumed.
						return true;
					}
				});
		}
		
	}
	
	private static class MethodBasedHandler implements Listeners.IListenerVoid {
		private Method mMethod;
		private Object mTarget;
		
		/**
		 * Creates a method based listener
		 * @param target instance of target class
		 * @param methodName void method without parameters
		 * @throws NoSuchMethodException 
		 */
		public MethodBasedHandler(Object target, String methodName) throws NoSuchMethodException 
		{
			// getMethod finds only public methods with no parameters, inherited ones included.
			mMethod = target.getClass().getMethod(methodName);
			// Targets are mostly private inner classes, whose public methods can't be invoked from
			// here otherwise.
			mMethod.setAccessible(true);
			mTarget = target;
		}

		@Override
		public void handle() {
			try {
				if(mMethod != null)
					mMethod.invoke(mTarget);
			} catch (IllegalAccessException e) {
				Log.e(getClass(), "Illegal access to "+mMethod.getName(), e);
			} catch (InvocationTargetException e) {
				Log.e(getClass(), "Invocation error for "+mMethod.getName(), e);
			}		
		}
	}
	
	public static interface IController extends Listeners.IListenerVoid{
		void subscribe(View view);
	}
	
	public static class ControllerItem extends Item implements IItem {
		
		private IController mController;
		
		public ControllerItem(int id, IController controller) {
			super(new int[]{id});
			mController = controller;
		}
		
		@Override
		public void handle() {
			mController.handle();
		}
		
		@Override
		protected void subscribe(View view){
			// The controller decides how to bind the view; missing views are skipped.
			if(view!=null)
				mController.subscribe(view);
		}
		
	}
	
}
