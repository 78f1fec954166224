package com.veltania.lg.daily.play;

import android.graphics.Rect;

import javax.annotation.Nonnull;

/**
 * Проигрыватель анимации.
 */
public class DailyPlayer
{
	// тут константы для замедления быстрой анимации

	// частота обновления всего фрейма в мс
	private final static int PLAY_INTERVAL = 30;
	// фрейм на таком интервале в мс
	private final static int FRAME_INTERVAL = 7;
	// пауза при перемещении между экшенами.
	private final static int ACTION_INTERVAL = 70;
	// если скорость больше чем эта то начинается нарезка
	private final static int TUNED_SPEED_POINT = 12;
	// на столько раз мы можем ускорить скорость анимации.
	private final static int MAX_SPEED = 32;

	private int speed;

	// обёртка над ЛГ анимацией
	@Nonnull
	private final IDailyPlayerLgGuide mLGGuide;

	// сколько времени уже проиграно после предыдущего фрейма.
	private float mDeltaTime;

	// фрейм внутри одного экшена
	private int mFrameIndex;

	private boolean mWasStarted = false;
	// область, изменённая за один шаг и требующая перерисовки
	@Nonnull
	private Rect mRect = new Rect();
	// прямоугольник для отрисовки текущего фрейма
	@Nonnull
	private Rect mFillRect = new Rect();
	// сколько экшенов мы прошли до текущего.
	private float mPastActionsCount = 0;

	@Nonnull
	private final IPlayerListener mListener;

	private boolean isPlaying = false;

	// A step (iterate or waitGuide) was posted through onPostDelay and has not run yet.
	private boolean mStepPosted = false;

	public DailyPlayer(@Nonnull IDailyPlayerLgGuide lgGuide, @Nonnull IPlayerListener pl, int speed)
	{
		this.speed = speed;
		mLGGuide = lgGuide;
		mListener = pl;
	}

	public void setSpeed(int speed)
	{
		// Only the upper bound is clamped here; the constructor stores its speed unclamped, and
		// zero or negative values are not rejected.
		this.speed = Math.min(speed, MAX_SPEED);
	}

	public int getSpeed()
	{
		return speed;
	}

	public int getMaxSpeed()
	{
		return MAX_SPEED;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	// RO полоска прогресса
	public float getProgress()
	{
		float actionsNumber = mLGGuide.getActionsNumber();
		// размер одного экшена в виде части от 1
		float part = actionsNumber == 0 ? 1 : 1.0f / actionsNumber;

		float currStage = 0; // пройденная часть текущего экшена
		if (mLGGuide.getCurrentActionLength() != 0)
		{
			// Example: frame 5 of a 20-frame action gives 0.25; with 2 past actions of 4 the
			// result is (2 + 0.25) * 0.25 = 0.5625.
			currStage = mFrameIndex / (float) mLGGuide.getCurrentActionLength();
		}

		// прошлые экшены + часть текущего
		return Math.min(1, (mPastActionsCount + currStage) * part);
	}

	// заморозка анимации.
	public void pauseResume()
	{

		if (isPlaying)
		{
			isPlaying = false;
		} else if (!mWasStarted)
		{
			// Before the first start, or after the last finish, resuming restarts from the
			// beginning.
			play();
		} else
		{
			isPlaying = true;
			// Resuming restarts the self-posting iterate loop, which stopped once isPlaying became
			// false; a step still posted from before the pause carries the loop on instead.
			if (!mStepPosted)
				iterate();
		}
	}

	// проигрывание анимации с начала файла.
	public void play()
	{
		prepairPlaying();
		// Keeps reposting itself every PLAY_INTERVAL ms until the guide reports ready.
		waitGuide();
	}

	// полное закрытие проигрывателя
	public void close()
	{
		if (isPlaying)
			pauseResume();
	}

	private void waitGuide()
	{
		if (mLGGuide.isReady())
		{
			mListener.notifyProgressHidden();
			iterate();
		} else
		{
			mListener.notifyProgress();
			// пошёл считать дальше, если ГАЙД вернул нам не всё
			mStepPosted = true;
			mListener.onPostDelay(new Runnable()
			{
				@Override
				public void run()
				{
					mStepPosted = false;
					waitGuide();
				}
			}, PLAY_INTERVAL);
		}
	}

	// метод воспроизведения сделующего фрейма анимации
	private void iterate()
	{
		if (isPlaying)
		{
			long start = System.currentTimeMillis();
			// A fresh rect per tick collects only the area changed during this step.
			mRect = new Rect();
			refreshView();
			mListener.callInvalidate(mRect);
			long spentTime = System.currentTimeMillis() - start;

			if (!mLGGuide.isAfterLastAction())
			{
				Runnable nextStep = new Runnable()
				{

					@Override
					public void run()
					{
						mStepPosted = false;
						iterate();
					}
				}; // анонимный класс

				// The delay subtracts the time spent drawing to keep roughly one tick per
				// PLAY_INTERVAL; it never goes negative.
				mStepPosted = true;
				mListener.onPostDelay(nextStep, PLAY_INTERVAL > spentTime ? PLAY_INTERVAL - spentTime : 0);
			} else
			{
				isPlaying = false;
				// Clearing this makes the next pauseResume call play() from the start.
				mWasStarted = false;
				mListener.onFinish(speed);
			}
		}
	}

	void prepairPlaying()
	{
		if (mLGGuide.getActionsNumber() == 0)
		{
			// With no actions, playback finishes at once and isPlaying stays false.
			mListener.onFinish(speed);
		} else
		{
			mFrameIndex = 0;
			mPastActionsCount = 0;
			mDeltaTime = 0;

			mWasStarted = true;
			mLGGuide.moveToFirstAction();
			isPlaying = true;
		}
	}

	// собственно обновление изображения на экране.
	private void refreshView()
	{
		// Leftover time from the previous tick carries over so that fractional frames are not
		// lost.
		float difference = PLAY_INTERVAL + mDeltaTime;
		mDeltaTime = spendDifference(difference);
	}

	private float getTunedSpeed(float speedValue)
	{
		if (speedValue <= TUNED_SPEED_POINT)
		{
			return speedValue;
		} else
		{
			// Above the threshold speed grows super-linearly: speed 16 gives 12 + 4^1.85, about
			// 25.
			return TUNED_SPEED_POINT + (float) Math.pow(speedValue - TUNED_SPEED_POINT, 1.85);
		}
	}

	float spendDifference(float difference)
	{
		float tunedSpeed = getTunedSpeed(speed); // нам нужна оптимизированная
		// скорость
		while (difference >= FRAME_INTERVAL / tunedSpeed && !mLGGuide.isAfterLastAction())
		{
			if (mFrameIndex >= mLGGuide.getCurrentActionLength())
			{
				// Moving to the next action costs ACTION_INTERVAL scaled by speed; if the
				// remaining time is too short, the leftover waits for the next tick.
				if (difference >= ACTION_INTERVAL / tunedSpeed)
				{
					difference -= ACTION_INTERVAL / tunedSpeed;
				} else
				{
					break;
				}
				mListener.notifyActionAppended(mLGGuide.getCurrentActionIndex());
				mPastActionsCount++;
				mFrameIndex = 0;
				mLGGuide.moveToNextAction(mFillRect);
				mRect.union(mFillRect);
				if (mLGGuide.isAfterLastAction())
				{
					break;
				}
			}

			// Time needed to finish the current action; example: 10 frames left at speed 2 gives
			// 10 * 7 / 2 = 35 ms.
			float actionRestTime = (mLGGuide.getCurrentActionLength() - mFrameIndex) * FRAME_INTERVAL / tunedSpeed;
			if (actionRestTime >= difference)
			{
				// Only whole frames are played; the remainder stays in difference.
				int framesNumber = (int) Math.floor(difference * tunedSpeed / FRAME_INTERVAL);
				difference -= framesNumber * FRAME_INTERVAL / tunedSpeed;
				mFrameIndex += framesNumber;
				mLGGuide.setFrameIndex(mFrameIndex, mFillRect);
				mRect.union(mFillRect);
			} else
			{
				// The action is completed in this tick and its remaining time is deducted, so the
				// next loop pass moves to the next action.
				mFrameIndex = mLGGuide.getCurrentActionLength();
				difference -= actionRestTime;
				mLGGuide.setFrameIndex(mFrameIndex, mFillRect);
				mRect.union(mFillRect);
			}
		}
		return difference;
	}

	// интерфейс, с помощью которого плейер взаимодействует с внешним миром
	public static interface IPlayerListener
	{
		// послать
		void onPostDelay(@Nonnull Runnable r, long delay);

		// закончить
		void onFinish(int speedValue);

		// обновить на экране
		void callInvalidate(@Nonnull Rect rect);

		// уведомить о том, что ещё не добавилось до конца
		void notifyActionAppended(int actionIndex);

		void notifyProgress();

		void notifyProgressHidden();
	}

	// Пустой слушатель для заглушек
	public static abstract class PlayerListener implements IPlayerListener
	{
		@Override
		public void onPostDelay(@Nonnull Runnable r, long delay)
		{

		}

		@Override
		public void onFinish(int speedValue)
		{

		}

		// обновить на экране
		@Override
		public void callInvalidate(@Nonnull Rect rect)
		{
		}

		// уведомить о том, что ещё не добавилось до конца

		@Override
		public void notifyActionAppended(int actionIndex)
		{
		}

		@Override
		public void notifyProgress()
		{
		}

		@Override
		public void notifyProgressHidden()
		{
		}
	}

}
