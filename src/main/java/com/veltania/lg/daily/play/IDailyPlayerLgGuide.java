package com.veltania.lg.daily.play;

import android.graphics.Rect;

import javax.annotation.Nonnull;

/**
 * Менеджер, который ходит за ЛГ данными и представляет их DailyPlayer'у.
 * Собственный интерфейс, идеально под задачи
 * 
 */
public interface IDailyPlayerLgGuide {

	int getActionsNumber(); // количество actions

	boolean isReady();

	void moveToFirstAction(); // начало ленты

	/**
	 * Fills rect with the area the finished action changes.
	 */
	void moveToNextAction(@Nonnull Rect rect); // след элемент ленты.

	// RO
	boolean isAfterLastAction();

	// RO
	int getCurrentActionIndex();

	// RO
	int getCurrentActionLength(); // количество кадров в текущем action

	// задание текущего фрейма (конкретной картинки):
	void setFrameIndex(int index, @Nonnull Rect rect);
}
