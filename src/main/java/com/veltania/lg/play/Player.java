/*
 * Plays a guide by elapsed time. Each step adds PLAY_INTERVAL milliseconds to a budget, and
 * spendDifference turns that budget into frame advances and gaps between the guide's actions.
 * Steps repeat through the listener's onPostDelay until the guide is after its last action;
 * onFinish then receives the current speed. Playback begins with prepairPlaying and waitGuide.
 * Together, mWasStarted, isPlaying and mIsStepPosted decide whether pauseResume starts over,
 * resumes or stops. Drawing goes to the guide's current view, and each step's touched area is
 * gathered in mRect for callInvalidate.
 */
package com.veltania.lg.play;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.veltania.lg.app.Values;
import com.veltania.lg.app.graphics.ILGCanvas;
import com.veltania.tools.IOnDrawListener;
import com.veltania.tools.events.Dispatchers;

import javax.annotation.Nonnull;

public class Player implements IOnDrawListener, ILGCanvas {

	/**
	 * Milliseconds at speed 1 between finishing one action and starting the next; the value is
	 * divided by the tuned speed.
	 */
	private static final int ACTION_INTERVAL = 70;

	/**
	 * Milliseconds per frame at speed 1; the value is also divided by the tuned speed.
	 */
	private static final int FRAME_INTERVAL = 7;

	/**
	 * Delay between steps and between readiness polls, and also the time each step adds to the
	 * budget.
	 */
	private static final int PLAY_INTERVAL = 30;

	/**
	 * Speed above which getTunedSpeed grows faster than linearly.
	 */
	private static final int TUNED_SPEED_POINT = 12;

	/**
	 * Set once prepairPlaying has reset the position. pauseResume uses it to choose between a
	 * fresh start and a resume.
	 */
	private boolean mWasStarted = false;

	private boolean isPlaying = false;

	// A step of iterate is posted and has not run yet
	private boolean mIsStepPosted = false;

	private IPlayerListener mListener;

	private IPlayerLgGuide mLGGuide;

	// рассчетное время
	private float mDeltaTime;

	// кадр внутри текущего действия
	private int mFrameIndex;

	// длина лг
	private int mLength;

	private PlayerParams mPlayerParams;

	// / @brief Область, которая требует перерисовки
	private Rect mRect = new Rect();

	public Player(IPlayerLgGuide lgGuide, IPlayerListener listener, @Nonnull PlayerParams params) {
		mLGGuide = lgGuide;
		mListener = listener;
		mPlayerParams = params;
	}

	/** идет воспроизведение или нет
	 * 
	 * @return идет ли сейчас воспроизведение */
	public boolean isPlaying() {
		return this.isPlaying;
	}

	/** прошедшее время от начала лг до текущей позиции в кадрах */
	public int getLength() {
		// Frames of all finished actions plus the frame reached in the current action.
		return mLength + mFrameIndex;
	}

	/** поставить плеер на паузу или запустить*/
	public void pauseResume() {
		if (this.isPlaying) {
			this.isPlaying = false;
		} else {
			// Either playback has not started yet or the last play ran to the end, so it starts
			// over from the first action.
			if (!mWasStarted) {
				play();
			} else {
				this.isPlaying = true;
				// Resuming runs a step at once; iterate skips posting a new step if one is still
				// pending.
				iterate();
			}
		}
	}

	public void play() {
		prepairPlaying();
		waitGuide();
	}

	@Override
	public void drawOnCanvas(@Nonnull Canvas canvas) {
		onDraw(canvas);
	}

	/** вызывать onDraw реального View
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 * @param canvas */
	@Override
	public void onDraw(@Nonnull Canvas canvas) {
		ILGCanvas currentView = mLGGuide.getCurrentView();
		if (currentView != null) {
			currentView.drawOnCanvas(canvas);
		}
	}

	public void close() {
		if (isPlaying)
			pauseResume();
	}

	// ///////////////////////////////////////////////////////
	// / @brief ПРОВЕРИТЬ ГОТОВНОСТЬ
	// /////////////////////////////////////////////////////////

	private void waitGuide() {
		// Polls every PLAY_INTERVAL while the guide is not ready, showing progress. Once the guide
		// is ready, progress is hidden and a step runs. That step does nothing if isPlaying is
		// false.
		if (mLGGuide.isReady()) {
			mListener.notifyProgressHidden();
			iterate();
		} else {
			mListener.notifyProgress();
			mListener.onPostDelay(new Runnable() {
				@Override
				public void run() {
					waitGuide();
				}
			}, PLAY_INTERVAL);
		}
	}

	// ///////////////////////////////////////////////////////////
	// / @brief Шаг воспроизведения, повторяемый через onPostDelay
	// /////////////////////////////////////////////////////////////

	private void iterate() {
		if (isPlaying) {

			// The redraw area starts empty on each step and collects only what this step's
			// advances touched.
			mRect.setEmpty();
			refreshView();

			mListener.callInvalidate(mRect);

			// A step still posted from before a pause goes on, so a pause and resume within one
			// interval does not start a second chain of steps.
			if (!mLGGuide.isAfterLastAction()) {
				if (!mIsStepPosted) {
					mIsStepPosted = true;
					mListener.onPostDelay(new Runnable() {
						@Override
						public void run() {
							mIsStepPosted = false;
							iterate();
						}
					}, PLAY_INTERVAL);
				}
			} else {
				// Clearing mWasStarted makes the next pauseResume start again from the first
				// action.
				isPlaying = false;
				mWasStarted = false;
				mListener.onFinish(mPlayerParams.getSpeed());
			}

		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// // / @brief Подготовиться к воспроизведению
	// ////////////////////////////////////////////////////////////////////////////

	void prepairPlaying() {
		// With no actions, onFinish is called at once and isPlaying stays false, so no step does
		// anything.
		if (mLGGuide.getActionsNumber() == 0) {
			
			mListener.onFinish(mPlayerParams.getSpeed());
		} else {

			mFrameIndex = 0;
			mLength = 0;
			mDeltaTime = 0;
			mWasStarted = true;

			// If the guide cannot move to its first action, onFinish is called and isPlaying stays
			// false.
			if (mLGGuide.moveToFirstAction()) {
				isPlaying = true;
			} else {
				
				mListener.onFinish(mPlayerParams.getSpeed());
			}
		}
	}

	private void refreshView() {
		// Unspent time from the previous step is carried over, so time too short for a frame or an
		// action gap is kept for the next step.
		float difference = PLAY_INTERVAL + mDeltaTime;
		mDeltaTime = spendDifference(difference);

	}
	private float getTunedSpeed(float speedValue) {
		// Speeds up to 12 are used as they are. Above 12, the excess is raised to the power 1.85;
		// for example, speed 14 gives 12 + 2^1.85, about 15.6.
		if (speedValue <= TUNED_SPEED_POINT) {
			return speedValue;
		} else {
			 speedValue = TUNED_SPEED_POINT + (float )Math.pow(speedValue - TUNED_SPEED_POINT, 1.85);
		}

		return speedValue;
	}

	/** передать плееру время, которое он потратит на рисование действий
	 * 
	 * @param difference
	 * @return */
	float spendDifference(float difference) {
		float speed = getTunedSpeed(mPlayerParams.getSpeed());
		// Loops while the budget covers at least one frame and returns what is left. For example,
		// at tuned speed 1 with 30 ms, an action of 10 frames starting from frame 0 has 70 ms
		// left. So 4 frames are advanced, 28 ms is spent and 2 ms is returned.
		while (difference >= FRAME_INTERVAL / speed) {
			if (mLGGuide.isAfterLastAction()) {
				break;
			}

			// At the end of an action, the next action starts only once the budget covers the gap
			// of ACTION_INTERVAL / speed. Otherwise the whole budget is returned, so the gap can
			// span several steps.
			if (mFrameIndex >= mLGGuide.getCurrentActionLength()) {
				if (difference >= ACTION_INTERVAL / speed) {
					difference -= ACTION_INTERVAL / speed;
					mListener.notifyActionAppended(mLGGuide.getCurInd());
					mLength += mLGGuide.getCurrentActionLength();
					mFrameIndex = 0;
					mLGGuide.moveToNextAction();
					Rect nextRect = mLGGuide.getInvalidateRect();
					// The new action's area is added to the redraw area.
					if (nextRect != null)
						mRect.union(nextRect);

					if (mLGGuide.isAfterLastAction()) {
						break;
					}
				} else {
					return difference;
				}
			}

			float actionRestTime = (mLGGuide.getCurrentActionLength() - mFrameIndex) * FRAME_INTERVAL
			        / speed;
			// If the action outlasts the budget, only whole frames are taken and the fraction
			// stays in the budget. Otherwise the action runs to its last frame and only its
			// remaining time is spent.
			if (actionRestTime >= difference) {
				int framesNumber = (int) Math.floor(difference * speed / FRAME_INTERVAL);
				difference -= framesNumber * FRAME_INTERVAL / speed;
				mFrameIndex += framesNumber;
				mLGGuide.setFrameIndex(mFrameIndex);
			} else {
				mFrameIndex = mLGGuide.getCurrentActionLength();
				difference -= actionRestTime;
				mLGGuide.setFrameIndex(mFrameIndex);
			}

			
			Rect actionRect = mLGGuide.getInvalidateRect();
			// A null rect from the guide empties the area gathered so far in this call.
			if (actionRect == null) {
				mRect.setEmpty();
			} else {
				mRect.union(actionRect);
			}
		}

		return difference;
	}

	public enum PlayerEventTypes {
		SPEED
	}

	/**
	 * Holds the playback speed and sends a SPEED event with the new value on each setSpeed call;
	 * the constructor sends no event.
	 */
	public static class PlayerParams extends Dispatchers.EventDispatcherInt {
		public PlayerParams(int speed) {
			mSpeed = speed;
		}

		public int getSpeed() {
			return mSpeed;
		}

		public void setSpeed(int speed) {
			mSpeed = speed;
			dispatchEvent(PlayerEventTypes.SPEED, mSpeed);
		}

		public static int getMaxSpeed() {
			return Values.MAX_SPEED;
		}

		private int mSpeed;
	}

	/** слушатель событий окна воспроизведения. Используется на данный момент плеером, как обратная связь с основным сообщением */
	public interface IPlayerListener {
		void notifyProgressHidden();
		void notifyProgress();
		void notifyActionAppended(int actionIndex);
		void callInvalidate(Rect rect);
		public void onFinish(int speedValue);
		public void onPostDelay(Runnable runnable, long delay);
	}

	/** слушатель для определенных событий. Просто для удобства */
	public static abstract class PlayerListener implements IPlayerListener {
		@Override
		public void notifyProgressHidden() {
		}

		@Override
		public void notifyProgress() {
		}

		@Override
		public void notifyActionAppended(int actionIndex) {
		}

		@Override
		public void callInvalidate(Rect rect) {
		}

		@Override
		public void onFinish(int speedValue) {
		}

		@Override
		public void onPostDelay(Runnable runnable, long delay) {
		}
	}

}
