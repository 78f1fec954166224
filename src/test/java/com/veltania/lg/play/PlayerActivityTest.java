/*
 * Tests the player screen and the classes under it against a drawing written straight into
 * storage: three horizontal strokes in red, green and blue on a 300 by 200 canvas. The tests open
 * the player by intent, advance the main looper's clock to let it play, and count pixels close to
 * each stroke colour. They cover playing to the end and handing over to the editor on a copy made
 * through LgOpService. They also check that pause freezes progress, that a changed speed is kept
 * for the next opening, that a quick pause and resume keeps one step per interval, and that a
 * guide reset loads the drawing again. storeDrawing, waitFor, play and countColours are public
 * static, so other test classes can call them.
 */
package com.veltania.lg.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltania.lg.R;
import com.veltania.lg.activities.base.GuideActivity;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.AppKiller;
import com.veltania.lg.app.storage.ActionsBlock;
import com.veltania.lg.app.storage.AsDbStorage;
import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.DbLg;
import com.veltania.lg.app.storage.SQLiteHelper;
import com.veltania.lg.app.storage.model.ActionTypes;
import com.veltania.lg.app.storage.model.BrushAction;
import com.veltania.lg.edit.EditorActivity;
import com.veltania.lg.services.LgOpService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {
	/**
	 * Canvas size written into the drawing's addons and passed to storage and to the guides.
	 */
	private static final int W = 300, H = 200;
	/** One thick stroke of each colour, one above another. */
	public static final int[] COLORS = {0xE00000, 0x00B000, 0x0000E0};

	private final Application app = RuntimeEnvironment.getApplication();

	public static long storeDrawing(AsDbStorage storage) throws Exception {
		// A block size of 100 keeps all three strokes in one block.
		return storeDrawing(storage, 100);
	}

	/** Stored in blocks of blockSize strokes. */
	static long storeDrawing(AsDbStorage storage, int blockSize) throws Exception {
		// storeDrawing opens storage and closes it before returning, so a caller that reads
		// afterwards must open it again, as the later tests do.
		storage.open();
		ByteBuffer addons = new ByteBuffer();
		// The addons record the drawing's width and height, and createLg stores them with the new
		// drawing.
		new DbLg(0, W, H).appendInternalAddons(addons);
		long lgId = storage.createLg(addons.getBytes());
		ActionsBlock block = new ActionsBlock(0, null);
		for (int i = 0; i < COLORS.length; i++) {
			BrushAction stroke = (BrushAction) ActionTypes.CURVE_BRUSH.createAction();
			stroke.init(20, 100, COLORS[i]);
			// x steps by 5 from 20 to 280, giving 53 points per stroke, at y 40, 100 and 160.
			for (int x = 20; x <= 280; x += 5)
				stroke.addCoordinate(x, 40 + 60 * i);
			stroke.commit();
			block.addAction(stroke);
		}
		// Strokes are saved blockSize to a block; with blockSize 1 each stroke gets its own block.
		storage.saveLastActions(lgId, block, blockSize, W, H, W, H);
		storage.setLgParams(lgId, null, false);
		storage.close();
		return lgId;
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after ten seconds of wall time, then fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	public static void play(long ms) {
		// Advances the main looper's clock by ms, running every frame posted within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Pixels of the view close to each colour. */
	public static int[] countColours(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] counts = new int[COLORS.length];
		// Scans every pixel; a pixel counts for a colour when each of its channels is within 29 of
		// that colour's channel.
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int p = bitmap.getPixel(x, y);
				for (int i = 0; i < COLORS.length; i++)
					if (Math.abs(Color.red(p) - Color.red(COLORS[i])) < 30 && Math.abs(Color.green(p) - Color.green(COLORS[i])) < 30
							&& Math.abs(Color.blue(p) - Color.blue(COLORS[i])) < 30)
						counts[i]++;
			}
		return counts;
	}

	private ActivityController<PlayerActivity> open(long lgId) throws InterruptedException {
		Intent intent = new Intent(app, PlayerActivity.class);
		GuideActivity.addParamsToIntent(intent, lgId, false);
		PlayerActivity.addParamsToIntent(intent, false);
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		// the mode is there once it has written the speed on its button
		waitFor(() -> speedText(c).startsWith("x"));
		return c;
	}

	private static String speedText(ActivityController<PlayerActivity> c) {
		return ((TextView) c.get().findViewById(R.id.player_speedButton)).getText().toString();
	}

	private static int progress(ActivityController<PlayerActivity> c) {
		return ((ProgressBar) c.get().findViewById(R.id.player_progressBar)).getProgress();
	}

	@Test
	public void playsEveryStrokeToTheEndAndEditOpensEditorOnCopy() throws Exception {
		long lgId = storeDrawing(new AsDbStorage(app, new SQLiteHelper(app)));
		ActivityController<PlayerActivity> c = open(lgId);
		// Just after opening, no blue pixels show yet, because the blue stroke is the last one
		// stored.
		assertEquals(0, countColours(c.get().findViewById(R.id.player_lgView))[2]);
		// Five seconds of looper time lets the player reach the end of all three strokes.
		play(5000);

		// A progress of 1000 marks the end of playback.
		assertEquals(1000, progress(c));
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.player_endVariantsLayer).getVisibility());
		int[] counts = countColours(c.get().findViewById(R.id.player_lgView));
		for (int i = 0; i < COLORS.length; i++)
			assertTrue("stroke " + i + ": " + counts[i], counts[i] > 1000);

		c.get().findViewById(R.id.player_endVariant_edit).performClick();
		Intent editor = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(lgId, editor.getLongExtra("GuideActivity.lgId", -1));
		// The edit button asks the editor to copy the drawing through mustCopy, and it finishes
		// the player.
		assertTrue(editor.getBooleanExtra("mustCopy", false));
		assertTrue(c.get().isFinishing());

		// the editor has LgOpService copy the drawing and edits the copy
		ServiceController<LgOpService> ops = Robolectric.buildService(LgOpService.class).create();
		// Binding to LgOpService returns this one service instance's binder, so the editor talks
		// to the service the test controls.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LgOpService.class),
				ops.get().onBind(editor));
		Robolectric.buildActivity(EditorActivity.class, editor).setup();
		Intent[] copy = {null};
		// Started services are drained until the one carrying an OpId extra, the copy request,
		// turns up.
		waitFor(() -> {
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null && started.hasExtra("OpId"))
				copy[0] = started;
			return copy[0] != null;
		});
		// The copy request runs on the same service instance the editor is bound to.
		ops.withIntent(copy[0]).startCommand(0, 1);
		AppAgent agent = new AppAgent(app);
		// The copy is done once the last edited id is set and differs from the source's id.
		waitFor(() -> agent.getLastEditedLgId() > 0 && agent.getLastEditedLgId() != lgId);
		agent.getDbStorage().open();
		assertTrue(agent.getDbStorage().isLgExists(agent.getLastEditedLgId()));
		// The source drawing still exists next to the copy.
		assertTrue(agent.getDbStorage().isLgExists(lgId));
	}

	@Test
	public void pauseStopsTheFramesAndANewSpeedIsKept() throws Exception {
		long lgId = storeDrawing(new AsDbStorage(app, new SQLiteHelper(app)));
		ActivityController<PlayerActivity> c = open(lgId);
		assertEquals("x1", speedText(c));
		// After 60 ms of play, progress has moved but playback has not finished.
		play(60);
		c.get().findViewById(R.id.player_pauseButton).performClick();
		int paused = progress(c);
		// Three more seconds while paused must leave progress unchanged.
		play(3000);
		assertEquals(paused, progress(c));
		assertTrue("paused at " + paused, paused > 0 && paused < 1000);

		// One click on the speed button moves x1 to x2.
		c.get().findViewById(R.id.player_speedButton).performClick();
		assertEquals("x2", speedText(c));
		c.pause().stop().destroy();

		// A fresh player opened on the same drawing shows x2, so the speed outlives the activity.
		assertEquals("x2", speedText(open(lgId)));
	}

	/** Paused and played again within one step, the player still takes one step per interval. */
	@Test
	public void pauseAndPlayWithinAStepKeepTheSpeed() throws Exception {
		AsDbStorage storage = new AppAgent(app).getDbStorage();
		long lgId = storeDrawing(storage);
		storage.open();
		int[] steps = {0};
		Handler handler = new Handler(Looper.getMainLooper());
		Player player = new Player(new SimplePlayerLgGuide(storage, lgId, 1000, W, H, AppKiller.getInstance(), () -> false),
				new Player.PlayerListener() {
					@Override public void callInvalidate(Rect rect) { steps[0]++; }
					// Posts go to a main looper Handler, so play(300) runs them on the looper's
					// clock.
					@Override public void onPostDelay(Runnable runnable, long delay) { handler.postDelayed(runnable, delay); }
				}, new Player.PlayerParams(1));
		player.play();
		player.pauseResume();
		player.pauseResume();
		// 300 ms at 30 ms per step gives ten steps; a second loop left by the resume would double
		// them.
		play(300);
		assertEquals(12, steps[0]); // the play, the resume, and ten steps 30 ms apart
		storage.close();
	}

	/** reset at the first action, or while the next block loads, loads the drawing again. */
	@Test
	public void resetLoadsTheDrawingAgain() throws Exception {
		AsDbStorage storage = new AppAgent(app).getDbStorage();
		// One stroke per block, so the guide must load a block for each stroke it reaches.
		long lgId = storeDrawing(storage, 1);
		storage.open();
		SimplePlayerLgGuide atFirst = new SimplePlayerLgGuide(storage, lgId, 1, W, H, AppKiller.getInstance(), () -> false);
		// A reset while still at the first action must leave the guide ready again.
		atFirst.reset(lgId);
		waitFor(atFirst::isReady);

		SimplePlayerLgGuide loading = new SimplePlayerLgGuide(storage, lgId, 1, W, H, AppKiller.getInstance(), () -> false);
		loading.moveToNextAction(); // the second stroke's block is current, the third's loads
		// A reset while a block is loading must also end ready; waitFor fails after ten seconds if
		// it does not.
		loading.reset(lgId);
		waitFor(loading::isReady);
		storage.close();
	}
}
