/*
 * Turns a compressed byte array of drawing actions into a picture that the player advances frame
 * by frame. The bytes are inflated and decoded into a lazy stream of actions whose head is the
 * action being played. Each finished action is drawn in full onto a bitmap canvas scaled to the
 * device, and drawOnCanvas paints that bitmap and then the head action up to frameIndex. The
 * player calls moveToFirstAction, then setFrameIndex and moveToNextAction in turn, and each of
 * these writes the changed area into the Rect it passes.
 */
package com.veltania.lg.daily.play;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.veltania.lg.app.graphics.BitmapCanvas;
import com.veltania.lg.app.graphics.ILGCanvas;
import com.veltania.lg.app.graphics.ScaleCanvasTool;
import com.veltania.lg.daily.helpers.Drawers;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.helpers.LocalToObjectsDecoding;
import com.veltania.lg.daily.helpers.StreamJava;
import com.veltania.tools.errors.OutOfMemoryException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;

/**
 * Класс, получающий данные для прорисовки
 * Обращается к объектам lg
 */
public class DailyPlayerGuide implements IDailyPlayerLgGuide, ILGCanvas, Closeable
{
	@Nonnull // мета
	private final InAppDataJava.LgInfo info;
	@Nonnull
	private final byte[] actionsBytes;
	/**
	 * A single wrapper is reused for every appended action, so setAction must run before each
	 * append.
	 */
	private ActionToLgCanvas actionCanvas = new ActionToLgCanvas(); // будет
	// апендиться
	// к главному
	// канвасу.

	private BitmapCanvas mainCanvas;

	/**
	 * Frames of the head action already shown; it is set back to 0 whenever the head changes.
	 */
	private int frameIndex;
	/**
	 * Count of actions appended to the main canvas, which is also the index of the head action.
	 */
	private int actionsCount;
	@Nonnull
	private StreamJava.IStream<InAppDataJava.Action> actionsStream;

	public DailyPlayerGuide(@Nonnull InAppDataJava.LgInfo info, @Nonnull byte[] actionsBytes, int deviceWidth,
			int deviceHeight) throws OutOfMemoryException
	{
		this.info = info;
		this.actionsBytes = actionsBytes;
		actionsCount = 0;
		actionsStream = createStream();
		mainCanvas = ScaleCanvasTool.createEmptyCanvas(info.size.w, info.size.h, deviceWidth, deviceHeight);
	}


	@Override
	public void close()
	{
		if (mainCanvas != null)
			mainCanvas.recycle();
	}

	@Override
	public void drawOnCanvas(@Nonnull final Canvas canvas)
	{
		mainCanvas.drawOnCanvas(canvas);
		// Once every action has been appended, the main canvas already holds the whole picture.
		if (!actionsStream.isEmpty())
		{
			InAppDataJava.Action action = actionsStream.getHead();
			Drawers.draw(action, canvas, frameIndex);
		}
	}

	@Override
	public int getActionsNumber()
	{
		return info.actionsNumber;
	}

	// ГАЙДУ не нужно готовить анимацию.
	@Override
	public boolean isReady()
	{
		return true;
	}

	// начинаем с самого первого фрейма
	@Override
	public void moveToFirstAction()
	{
		// When no action has been appended yet, the stream and canvas are left as they are.
		if (actionsCount != 0)
		{
			actionsCount = 0;
			frameIndex = 0;
			actionsStream = createStream();
			mainCanvas.clean();
		}
	}

	// делаем актион, присоединяем это к главному канвасу
	@Override
	public void moveToNextAction(@Nonnull Rect rectForUpdate)
	{
		if (!actionsStream.isEmpty())
		{
			InAppDataJava.Action action = actionsStream.getHead();
			// The rect gets the frames not yet shown; with length 10 and frameIndex 4 this is
			// fillBounds(4, 6).
			action.data.fillBounds(frameIndex, action.data.getLength() - frameIndex, rectForUpdate);
			actionCanvas.setAction(action);
			mainCanvas.appendLGCanvas(actionCanvas);

			actionsStream = actionsStream.getTail();
			actionsCount++;
			frameIndex = 0;
		}
	}

	@Override
	public boolean isAfterLastAction()
	{
		return actionsStream.isEmpty();
	}

	@Override
	public int getCurrentActionIndex()
	{
		return actionsCount;
	}

	@Override
	public int getCurrentActionLength()
	{
		return actionsStream.isEmpty() ? 0 : actionsStream.getHead().data.getLength();
	}

	// задание номера фрейма, в rectForUpdate попадает изменённая область
	@Override
	public void setFrameIndex(int index, @Nonnull Rect rectForUpdate)
	{
		int oldIndex = frameIndex;
		// The rect covers only the newly reached frames, so moving from frame 3 to frame 7 calls
		// fillBounds(3, 4).
		actionsStream.getHead().data.fillBounds(oldIndex, index - oldIndex, rectForUpdate);
		frameIndex = index;
	}

	@Nonnull
	private StreamJava.IStream<InAppDataJava.Action> createStream()
	{
		// InflaterInputStream reads zlib-format data, so the bytes must be in that format.
		InputStream inputStream = new BufferedInputStream(
				new InflaterInputStream(new ByteArrayInputStream(actionsBytes)));

		return LocalToObjectsDecoding.createActionsStream(inputStream);
	}

	// обёртка для работы с изображениями
	static private class ActionToLgCanvas implements ILGCanvas
	{

		private InAppDataJava.Action action;

		public void setAction(@Nonnull InAppDataJava.Action action)
		{
			this.action = action;
		}

		@Override
		public void drawOnCanvas(@Nonnull Canvas canvas)
		{
			// Passing the full length draws every frame of the action.
			Drawers.draw(action, canvas, action.data.getLength());
		}

	}

}
