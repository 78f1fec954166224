package com.veltania.lg.app.services2;

import android.os.Binder;

import com.veltania.lg.app.progress.Progress;
import com.veltania.tools.events.EventDispatcherNL;
import com.veltania.tools.events.IEventDispatcherNL;
import com.veltania.tools.events.ITargetListener;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;

/**
 * class that holds operation results and provides binding for getting them
 * @see OpService
 * @see OpServiceConnection
 * @see OpClientAsyncTask
 */
public class OpBinder  extends Binder implements IOpCancelledInfo, IEventDispatcherNL<Object> {
	/**all cancels initiated from client side*/ private Map<String, Boolean> mCancelledOps = new HashMap<>();
	/**all cancels handled from server side*/ private Map<String, Boolean> mAcceptedCanceles = new HashMap<>();
	/**results of operations, which will be send to the clients*/ private Map<String, Object> mResults = new HashMap<>();
	/**Opereation id, used for getting all datas properly*/ private String mCurrentOpId;
	/**Most recenlty changed progress parameter from IProgressHandler*/ public Progress.ProgressParam progressParam;
	/**event dispatcher that passes events to all listening clients*/ private EventDispatcherNL<Object> mEd = new EventDispatcherNL<Object>(this) {
		// The parameter class is Object, so events with any parameter type pass.
		@Override protected Class<?> getParamClass() {return Object.class;}
	};
	/**
	 * @return id of the current operation
	 */
	public synchronized String getCurrentOpId() {return mCurrentOpId;}
	/**
	 * Cancel operation with the given id
	 * @param opId - operation id
	 */
	public synchronized void cancelOp(String opId) {mCancelledOps.put(opId, Boolean.TRUE);}
	/**
	 * @param opId - operation id
	 * @return was the- cancel operation accepted in the working thread
	 */
	public synchronized boolean isCancelAccepted(String opId) {return Boolean.TRUE.equals(mAcceptedCanceles.get(opId));}
	/**
	 * @param opId - operation id
	 * @return was the result provided by the operation
	 */
	public synchronized boolean hasOpResult(String opId) {return mResults.containsKey(opId);}
	/**
	 * @param opId - operation id
	 * @return typeless result of the operation
	 */
	public synchronized Object getOpResult(String opId) {return mResults.get(opId);}
	/**
	 * @return was the operation  with current id cancelled?
	 */
	@Override public synchronized boolean isCancelled() {return Boolean.TRUE.equals(mCancelledOps.get(mCurrentOpId));}
	/**
	 * Marks the cancel of the current operation as accepted
	 */
	@Override public synchronized void acceptCancel() {mAcceptedCanceles.put(mCurrentOpId, Boolean.TRUE);}
	/**
	 * Sets another operation id and works like this operation is started
	 * @param opId - id, which will be listened
	 */
	synchronized void setCurrentOpId(@Nonnull String opId) {
		// The id must be set before the task starts, because isCancelled, acceptCancel and
		// setResult all refer to the current id.
		mCurrentOpId = opId;
		dispatchEvent(BindEvent.OPID_CHANGED, opId);
	}
	/**
	 * Sets service operation result to send it to all listening clients
	 * @param result - new result
	 */
	synchronized void setResult(@Nonnull Object result) {
		// The result is stored before RESULT_SET is dispatched so listeners reading getOpResult in
		// the handler find it.
		mResults.put(mCurrentOpId, result);
		dispatchEvent(BindEvent.RESULT_SET, result);
	}
	@Override public synchronized boolean addListener(@Nullable Object type, 
		@Nonnull Listeners.INistener<Object> listener) {return mEd.addListener(type, listener);}
	@Override public synchronized boolean addListener(@Nullable Object type,
		@Nonnull ITargetListener<Object> listener) {return mEd.addListener(type, listener);}
	@Override public synchronized void removeListener(@Nonnull Listeners.INistener<Object> listener) {mEd.removeListener(listener);}
	@Override  public synchronized void removeListener(@Nonnull ITargetListener<Object> listener) {mEd.removeListener(listener);}
	/**
	 * Dispatch runs while holding this binder's lock, so listener code runs synchronously inside
	 * setResult.
	 */
	@Override public synchronized void dispatchEvent(@Nonnull Object type, @Nonnull Object param) {mEd.dispatchEvent(type, param);}
	@Override public synchronized void removeListener(@Nonnull Object target, @Nonnull String methodName) {
		mEd.removeListener(target, methodName);
	}
	@Override public synchronized boolean addListener(@Nullable Object type, @Nonnull Object target, 
		@Nonnull String methodName) {return mEd.addListener(type, target, methodName);}
	/**Events that can aoppear on the current binding*/
	public enum BindEvent {
		/**id of current operation is changed*/
		OPID_CHANGED,
		/**Operation result is changed*/
		RESULT_SET};
}
