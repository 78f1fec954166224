/*
 * Value types for a drawing made of actions: each Action pairs an ActionName, an IActionData
 * describing its geometry, and an IDrawer that paints it on a Canvas. IActionData reports how many
 * frames an action spans and fills a Rect with the area covered by a run of those frames. LgInfo
 * carries the drawing's header: server id, action count, speed, size, and a rotation index drawn
 * from the RI_ constants. EMPTY_ACTION and EMPTY_ACTION_DATA are shared no-op instances.
 */
package com.veltania.lg.daily.helpers;

import android.graphics.Canvas;
import android.graphics.Rect;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.INistener;

public final class InAppDataJava {

	/**
	 * These are the values stored in LgInfo.rotationIndex; InternetToLocalDecoding uses RI_NORTH
	 * as its default and reads other values as a single digit.
	 */
	public static final int RI_NORTH = 0;
	public static final int RI_EAST = 1;
	public static final int RI_SOUTH = 2;
	public static final int RI_WEST = 3;

	public static class Size {
		public final int w;
		public final int h;

		public Size(final int w_, final int h_) {
			w = w_;
			h = h_;
		}
	}

	public static class Point {
		public final float x;
		public final float y;

		public Point(final float x_, final float y_) {
			x = x_;
			y = y_;
		}
	}

	/**
	 * getLength is a count of frames. fillBounds receives a first frame and a frame count and
	 * overwrites rect with their bounds.
	 */
	public interface IActionData {
		int getLength();

		void fillBounds(int startFrame, int count, @Nonnull Rect rect);
	}

	@Nonnull
	public static final IActionData EMPTY_ACTION_DATA = new IActionData() {
		@Override
		final public int getLength() {
			return 0;
		}

		@Override
		public void fillBounds(int startFrame, int count, @Nonnull Rect rect) {
		}
	};

	public static class BrushData {
		public final int diametr;
		public final int lgColor;
		public final int lgAlpha;

		public BrushData(final int diametr_, final int lgColor_, final int lgAlpha_) {
			diametr = diametr_;
			lgColor = lgColor_;
			lgAlpha = lgAlpha_;
		}
	}


	public static class CircleActionData implements IActionData {

		@Nonnull
		public final BrushData bd;
		public final float x;
		public final float y;

		public CircleActionData(
				final @Nonnull BrushData bd_, 
				float x_, 
				float y_) {
			super();
			bd = bd_;
			x = x_;
			y = y_;
		}

		@Override
		public int getLength() {
			return 1;
		}

		/**
		 * The frame arguments are ignored because a circle is a single frame. The box extends a
		 * full diametr from the centre on each side: with x=10.7, y=3 and diametr 4, the casts
		 * truncate to (10,3) and rect becomes (6,-1,14,7).
		 */
		@Override
		public void fillBounds(int startFrame, int count,
				@Nonnull Rect rect) {
			int xx = (int)x;
			int yy = (int)y;
			final int d = bd.diametr;
			rect.set(
				xx - d, 
				yy - d, 
				xx + d, 
				yy + d);
		}

	}


	/**
	 * point reuses Size to hold the top-left corner, with w as x and h as y.
	 */
	public static class RectangleActionData implements IActionData {
		@Nonnull
		public final Size point;
		@Nonnull
		public final Size size;
		public final int lgColor;
		public final int lgAlpha;

		public RectangleActionData(
				final int x, 
				final int y, 
				final int w, 
				final int h, 
				final int lgColor_, 
				final int lgAlpha_) {
			super();
			point = new Size(x, y);
			size = new Size(w, h);
			lgColor = lgColor_;
			lgAlpha = lgAlpha_;
		}

		@Override
		public int getLength() {
			return 1;
		}

		/**
		 * Pads the rectangle by 10 on every side, so x=5, y=5, w=20, h=10 gives (-5,-5,35,25).
		 */
		@Override
		public void fillBounds(int startFrame, int count,
				@Nonnull Rect rect) {
			rect.set(
				point.w - 10, 
				point.h - 10, 
				point.w + size.w + 10, 
				point.h + size.h + 10);
		}
	}

	/**
	 * Stores a flat int array in which each item is numPerItem consecutive values.
	 */
	public static abstract class MovesActionDataInt implements IActionData {

		private final int numPerItem;
		@Nonnull
		private final int[] places;
		private final int numsCount;
		private final int length;
		@Nonnull
		private final int[] buf;

		protected MovesActionDataInt(
				final @Nonnull int[] places_, 
				final int numsCount_, 
				final int numPerItem_) {
			super();
			numPerItem = numPerItem_;
			places = places_;
			numsCount = numsCount_;
			// This is integer division, so a trailing partial item is not counted: 7 values at 2
			// per item give a length of 3.
			length = numsCount_ / numPerItem_;
			// One scratch array is reused for every item, so a handler must copy any values it
			// wants to keep after handle returns.
			buf = new int[numPerItem];
		}

		@Override
		public int getLength() {
			return length;
		}

		public void foreach(
				final @Nonnull INistener<int[]> handler,
				final int offset, 
				final int count) {
			// Starts at item offset and stops after count items or at numsCount, whichever comes
			// first. With 6 values, 2 per item, offset 1 and count 5, it visits items 1 and 2.
			for (int i = offset * numPerItem, c = 0; i < numsCount && c < count; i += numPerItem, c++) {
				System.arraycopy(places, i, buf, 0, numPerItem);
				handler.handle(buf);
			}
		}
	}

	public static class BrushActionData extends MovesActionDataInt {

		@Nonnull
		public final BrushData bd;

		/**
		 * Each item is an (x, y) pair, hence numPerItem is 2.
		 */
		public BrushActionData(
				final @Nonnull BrushData bd_, 
				final @Nonnull int[] places_, 
				final int numsCount_) {
			super(places_, numsCount_, 2);
			bd = bd_;
		}

		@Override
		public void fillBounds(
				final int offset, 
				final int count, 
				final @Nonnull Rect rect) {
			// When offset is positive the range starts one point earlier, and one more point is
			// added at the end while that stays below getLength, so the box also covers the
			// neighbouring points. With offset 3, count 2 and length 10: off is 2, count_ is 3 and
			// local_count is 4, covering points 2 to 5. With offset 0 and count 2, points 0 to 2
			// are covered.
			int off = offset > 0 ? offset - 1 : offset;
			int count_ = offset > 0 ? count + 1 : count;
            int local_count = (count_ + off) < getLength() ? count_ + 1 : count_;
            
			// This first pass collapses rect onto the first point. It must run before the union
			// pass, which only grows rect from there.
			foreach(new INistener<int[]>() {
				@Override
				public void handle(final @Nonnull int[] point) {
					rect.set(point[0], point[1], point[0], point[1]);
				}
			}, off, 1);
			foreach(new INistener<int[]>() {
				@Override
				public void handle(final @Nonnull int[] point) {
					rect.union(point[0], point[1]);
				}
			}, off + 1, local_count - 1);
			// The padding is twice the diametr on every side.
			final int d = bd.diametr * 2;
			rect.set(rect.left - d, rect.top - d, rect.right + d, rect.bottom + d);
		}
	}

	public static enum ActionName {
		EMPTY_ACTION, 
		CIRCLE, 
		CURVE, 
		REGULAR, 
		RECTANGLE, 
		IMAGE, 
		IMAGE_PLACE
	}

	public static interface IDrawer {
		void draw(
				final @Nonnull IActionData data, 
				final @Nonnull Canvas canvas, 
				final int framesCount);
	}

	public static class Action {

		@Nonnull
		public final ActionName name;
		@Nonnull
		public final IActionData data;
		@Nonnull
		public final IDrawer drawer;

		public Action(
				final @Nonnull ActionName name_, 
				final @Nonnull IActionData data_, 
				final @Nonnull IDrawer drawer_) {
			super();
			name = name_;
			data = data_;
			drawer = drawer_;
		}
	}

	@Nonnull
	public static final Action EMPTY_ACTION = new Action(
			ActionName.EMPTY_ACTION, 
			EMPTY_ACTION_DATA,
			new IDrawer() {
				@Override
				public void draw(
						final @Nonnull IActionData data, 
						final @Nonnull Canvas canvas, 
						final int framesCount) {
					// NO OP
				}
			});

	/**
	 * size holds width and height. serverId may be null, which is what InternetToLocalDecoding
	 * always passes.
	 */
	public static class LgInfo {

		@Nullable
		public final String serverId;
		public final Size size;
		public final int actionsNumber;
		public final int speed;
		public final int rotationIndex;

		public LgInfo(
				final @Nullable String serverId_, 
				final int actionsNumber_, 
				final int speed_,
				final int width, 
				final int height, 
				final int rotationIndex_) {
			super();
			serverId = serverId_;
			actionsNumber = actionsNumber_;
			speed = speed_;
			size = new Size(width, height);
			rotationIndex = rotationIndex_;
		}
	}
}
