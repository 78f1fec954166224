/*
 * Declares the editing session that brush controllers drive: a stroke is opened with startAction
 * and closed with commitLastAction, after which the controllers call clearRedo. Undo, redo, save
 * and createNew act on the same session, and listeners get events with no payload.
 */
package com.veltania.lg.edit;

import com.veltania.lg.app.graphics.ILGCanvas;
import com.veltania.lg.app.storage.ILg;
import com.veltania.lg.app.storage.model.IAction;
import com.veltania.tools.events.EvVoid;
import com.veltania.tools.events.IEventDispatcherNL;

import javax.annotation.Nonnull;

import org.valterio.tool.bcops.ICancelledInfo;

public interface IEditorLgGuide extends IEventDispatcherNL<EvVoid> {
	
	public enum Events {START_SAVING, END_SAVING};

	/**
	 * Начинает сохранение текущего дорисовки
	 */
	public abstract void save();
	public abstract void createNew(boolean resize, int width, int height, ICancelledInfo cancelInfo);
	public abstract void clearRedo();
	public abstract void commitLastAction();
	public abstract ILg getLg();
	public abstract ILGCanvas getCurrentView();

	public abstract boolean isSaving();

	public abstract boolean isUndoable();

	public abstract boolean isUndoableImmediately();

	public abstract boolean isRedoable();

	/**
	 * Сообщает о начале действия.
	 */
	public abstract void startAction(
			@Nonnull IAction action);
	
	/**
	 * PseudoPressureBrushController passes its withRedo argument as this flag.
	 */
	public abstract void undo(boolean addToRedo);

	public abstract void redo();

	public abstract void destroy();


}
