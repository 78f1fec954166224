/*
 * Extends EventDispatcher with listeners given as a target object plus a method name. The method
 * is found by reflection: a public method taking exactly getParamClass(). Three parallel lists
 * hold each entry's type, target and Method at the same index, and every change to them happens
 * under the mTargets lock. dispatchEvent first calls the plain and target listeners, then the
 * named ones, using the same type matching.
 */
package com.veltania.tools.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.log.Log;

public abstract class EventDispatcherNL<Param> extends EventDispatcher<Param> implements IEventDispatcherNL<Param> {
	//------------entity------------------------------------------->	
	private List<Object> mTypesOfNamed = new ArrayList<Object>();
	/**
	 * This list must stay index-aligned with mTypesOfNamed and mTargets, so every add or remove
	 * touches all three.
	 */
	private List<Method> mMethods = new ArrayList<Method>();
	private List<Object> mTargets = new ArrayList<Object>();
	//<------------------------------------------------------------

	public EventDispatcherNL(){
	}

	/**
	 * Lets an owner such as OpBinder report itself, not this inner dispatcher, as the event source.
	 */
	public EventDispatcherNL(@Nonnull IEventDispatcher<Param> target){
		super(target);
	}

	@Override
	public void removeListener(@Nonnull Object target, @Nonnull String methodName) {
		synchronized (mTargets) {
			// Type is ignored, and only the first match in insertion order goes: if the same
			// target and method were added with types A then B, one remove drops the A entry and
			// keeps B.
			int index = find(target, methodName);
			if (index != -1) {
				mTypesOfNamed.remove(index);
				mTargets.remove(index);
				mMethods.remove(index);
			}
		}		
	}

	@Override
	public boolean addListener(@Nullable Object type, @Nonnull Object target,
			@Nonnull String methodName) {
		synchronized (mTargets) {
			boolean result = false;
			// The same target and method may be added once per type, with type and target compared
			// by identity; an exact repeat returns false.
			int index = find(type, target, methodName);
			if (index == -1) {
				try {
					// getMethod needs the exact parameter class: if getParamClass returns
					// Integer.class, a public handle(int) or handle(Object) is not found.
					Class<?>[] paramsTypes = new Class<?>[]{getParamClass()};
					Method m = target.getClass().getMethod(methodName, paramsTypes);
					// Listeners are mostly private inner classes, whose public methods can't be
					// invoked from here otherwise.
					m.setAccessible(true);
					mTypesOfNamed.add(type);
					mTargets.add(target);
					mMethods.add(m);
					result = true;
				} catch (NoSuchMethodException e) {
					// On a missing method the call only logs, records nothing and returns false.
					Log.w(getClass(), "No such method with param " + getParamClass().getSimpleName(), e);
				}
			}
			return result;
		}
	}

	@Override
	public void dispatchEvent(@Nonnull Object type, @Nonnull Param param) {
		super.dispatchEvent(type, param);
		callNamedListeners(type, param);
	}

	private int find(Object type, Object target, String methodName) {
		int size = mTargets.size();
		for (int i = 0; i < size; ++i) {
			// Only the name is compared, since every stored Method takes the same single parameter
			// class.
			if (mTargets.get(i) == target && mTypesOfNamed.get(i) == type && mMethods.get(i).getName().equals(methodName))
				return i;
		}
		return -1;
	}

	private int find(Object target, String methodName) {
		int size = mTargets.size();
		for (int i = 0; i < size; ++i) {
			if (mTargets.get(i) == target && mMethods.get(i).getName().equals(methodName))
				return i;
		}
		return -1;
	}

	@SuppressWarnings("null")
	private void callNamedListeners(@Nonnull Object type, Param param) {
		// Each dispatch copies the named listeners into its own lists, so dispatches from two
		// threads or from within a handler don't mix.
		List<Object> tempTypes;
		List<Method> tempMethods;
		List<Object> tempTargets;
		synchronized (mTargets) {
			tempTypes = new ArrayList<Object>(mTypesOfNamed);
			tempTargets = new ArrayList<Object>(mTargets);
			tempMethods = new ArrayList<Method>(mMethods);
		}
		int size = tempTargets.size();
		for(int i = 0; i < size; ++i){
			if (areCorresponds(type, tempTypes.get(i))){
				Object target = tempTargets.get(i);
				Method method = tempMethods.get(i);
				try {
					// An exception thrown by the handler arrives wrapped in
					// InvocationTargetException; it is logged, and the loop goes on to the next
					// named listener.
					method.invoke(target, param);
				} catch (IllegalAccessException e) {
					Log.w(getClass(), "Illegal access to " + method.getName(), e);
				} catch (InvocationTargetException e) {
					Log.w(getClass(), "Invocation error for " + method.getName(), e);
				}
			}
		}
	}

	/**
	 * The class that named methods must declare as their single parameter.
	 */
	protected abstract Class<?> getParamClass();
	
}
