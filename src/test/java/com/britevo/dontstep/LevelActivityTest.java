/*
 * Drives LevelActivity under Robolectric with synthetic touches on its GameView and checks the
 * shown score and time, the game-over AlertDialog and the records kept in SharedPreferences. The
 * private fields model, view and timeStarted are reached by reflection. Time is advanced by moving
 * timeStarted back, then sleeping briefly and idling the main looper so the level's timer runs
 * what it posted. Each test builds its own activity for the mode under test, and records written
 * by one finished level are read back by the next.
 */
package com.britevo.dontstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {

	/**
	 * setup() runs the activity through create, start and resume and makes it visible, so the view
	 * is laid out and has the width that tap divides.
	 */
	private static ActivityController<LevelActivity> controller(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LevelActivity.class)
				.putExtra("mode", mode);
		return Robolectric.buildActivity(LevelActivity.class, intent).setup();
	}

	/**
	 * The controller is dropped here, so a test that must pause and resume the level builds it
	 * with controller instead.
	 */
	private static LevelActivity level(int mode) {
		return controller(mode).get();
	}

	private static Field field(String name) throws Exception {
		// Only fields declared on LevelActivity itself are found; a renamed field fails with
		// NoSuchFieldException.
		Field field = LevelActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static GameModel model(LevelActivity level) throws Exception {
		return (GameModel) field("model").get(level);
	}

	/** Touches row 2's coloured tile, or a white tile of that row. */
	private static void tap(LevelActivity level, boolean coloured) throws Exception {
		GameView view = (GameView) field("view").get(level);
		// Columns are scanned left to right and the first match is tapped; if no tile in row 2
		// matches, no event is sent at all.
		for (int col = 0; col < 4; ++col) {
			if ((model(level).getTile(2, col) != GameModel.TileType.WHITE) == coloured) {
				// x is the column's centre: on a 400-pixel-wide view column 2 gives 2.5 * 400 / 4
				// = 250. y stays at 10 whatever the column.
				float x = (col + 0.5f) * view.getWidth() / 4;
				// Only ACTION_DOWN is dispatched, with no ACTION_UP, so the tests rely on the view
				// acting on the press alone.
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
				return;
			}
		}
	}

	/** Sets the level's first touch back in time by the given milliseconds. */
	private static void goBack(LevelActivity level, long millis) throws Exception {
		// Moving the start earlier makes the next tick see that much more elapsed time without
		// waiting; goBack(level, 30000) uses up a 30-second level at once.
		field("timeStarted").setLong(level, field("timeStarted").getLong(level) - millis);
	}

	/** Lets the level's timer run a few ticks and runs what they post. */
	private static void tick() throws InterruptedException {
		// The sleep is real time, so the asserts rely on 250 ms being enough for the timer to fire
		// at least once.
		Thread.sleep(250);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(LevelActivity level, int id) {
		return ((TextView) level.findViewById(id)).getText().toString();
	}

	private static AlertDialog gameOver() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null both when no dialog was ever built and when the latest one is no longer
		// showing, so a null result means the level is still running.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static String dialogText(int id) {
		// Throws NullPointerException when no dialog is showing, so call it only after the level
		// has ended.
		return ((TextView) gameOver().findViewById(id)).getText().toString();
	}

	private static SharedPreferences scores() {
		// Mode 0 is Context.MODE_PRIVATE; the test application shares these preferences with the
		// activity.
		return RuntimeEnvironment.getApplication().getSharedPreferences(LevelActivity.PREF_SCORES_KEYWORD, 0);
	}

	@Test
	public void aStepMovesTheRowsDownAndAWhiteTileEndsTheLevel() throws Exception {
		LevelActivity level = level(LevelActivity.MODE_30_SEC);
		GameModel model = model(level);
		GameModel.TileType[] row2 = new GameModel.TileType[4];
		for (int col = 0; col < 4; ++col)
			row2[col] = model.getTile(2, col);
		// One good step shifts every row down by one, so the tiles seen in row 2 must now be in
		// row 3.
		tap(level, true);
		assertEquals(1, model.steps());
		for (int col = 0; col < 4; ++col)
			assertEquals(row2[col], model.getTile(3, col));
		assertEquals(null, gameOver());
		// A white tile ends the level at once, and the one good step is the score.
		tap(level, false);
		assertEquals("1", dialogText(R.id.scoreValue));
	}

	@Test
	public void thirtySecondsScoresTheStepsWhenTheTimeIsUp() throws Exception {
		ActivityController<LevelActivity> controller = controller(LevelActivity.MODE_30_SEC);
		LevelActivity level = controller.get();
		tap(level, true);
		tap(level, true);
		tick();
		// About 0.25 s after the first touch the clock reads 29, so the remaining 29.75 s is shown
		// without its fraction.
		assertEquals("29", text(level, R.id.timeValue));
		assertEquals("2", text(level, R.id.scoreValue));
		assertEquals(null, gameOver());
		// The clock keeps running while another app is in front.
		controller.pause().resume();
		// After pause and resume the start time is unchanged, so this jump of 30 s ends the level
		// at the next tick with the 2 steps taken.
		goBack(level, 30000);
		tick();
		assertEquals("2", dialogText(R.id.scoreValue));
		assertEquals(2, scores().getInt(LevelActivity.PREF_SCORES_30_SEC_KEYWORD, 0));
	}

	@Test
	public void fiftyTilesScoresTheTimeOfTheFiftiethStepEvenWhenATickIsPassedOver() throws Exception {
		LevelActivity level = level(LevelActivity.MODE_50_TILES);
		tap(level, true);
		tap(level, true);
		tick();
		// The 50-tiles score field counts tiles left, 50 - 2 = 48, and "-" is the record text when
		// none is stored.
		assertEquals("48", text(level, R.id.scoreValue));
		assertEquals("-", text(level, R.id.recordValue));
		goBack(level, 12345);
		// 51 good taps between two ticks still end the level.
		for (int i = 0; i < 49; ++i)
			tap(level, true);
		// Two taps plus 49 more make 51 steps before the next tick, so the level must end even
		// though no tick saw exactly 50.
		tick();
		// The score is shown in seconds: the 12345 ms moved back plus the little real time spent
		// reads as 12.x.
		assertTrue(dialogText(R.id.scoreValue).startsWith("12."));
		int record = scores().getInt(LevelActivity.PREF_SCORES_50_TILES_KEYWORD, 0);
		// The record is stored in milliseconds, so it is at least 12345 and, with well under a
		// second of real time, below 13000.
		assertTrue(record >= 12345 && record < 13000);
	}

	@Test
	public void fiftyTilesMissScoresDashAndIsNeverRecorded() throws Exception {
		LevelActivity level = level(LevelActivity.MODE_50_TILES);
		tap(level, true);
		tap(level, false);
		// A miss in 50 tiles has no time to show, so both score and record read "-" and nothing is
		// written.
		assertEquals("-", dialogText(R.id.scoreValue));
		assertEquals("-", dialogText(R.id.recordValue));
		assertFalse(scores().contains(LevelActivity.PREF_SCORES_50_TILES_KEYWORD));
	}

	@Test
	public void oneSecondPerStepFadesTheUpperRowsAndEndsWhenThePaceRunsOut() throws Exception {
		LevelActivity level = level(LevelActivity.MODE_ENDLESS_RUNNER);
		Field fadeout = GameView.class.getDeclaredField("fadeout");
		fadeout.setAccessible(true);
		tap(level, true);
		goBack(level, 300);
		tick();
		// 300 ms into the one-second pace the fadeout must lie strictly between 0 and 1.
		float faded = fadeout.getFloat(field("view").get(level));
		assertTrue(faded > 0 && faded < 1);
		assertEquals(null, gameOver());
		goBack(level, 700);
		tick();
		// 300 + 700 ms uses the full second for the step, so the level ends with the 1 step taken
		// and stores it.
		assertEquals("1", dialogText(R.id.scoreValue));
		assertEquals(1, scores().getInt(LevelActivity.PREF_SCORES_1S_PER_STEP_KEYWORD, 0));
	}

	@Test
	public void retryStartsTheSameModeAndBackReturns() throws Exception {
		LevelActivity level = level(LevelActivity.MODE_ENDLESS_RUNNER);
		// finishLevel shows the game-over dialog directly, with no play needed.
		level.finishLevel(3);
		// The positive button starts a new LevelActivity with the same mode extra and finishes
		// this one.
		gameOver().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(level).getNextStartedActivity();
		assertEquals(LevelActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(LevelActivity.MODE_ENDLESS_RUNNER, next.getIntExtra("mode", -1));
		assertTrue(level.isFinishing());

		level = level(LevelActivity.MODE_ENDLESS_RUNNER);
		level.finishLevel(3);
		gameOver().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button only finishes; nothing is started.
		assertEquals(null, shadowOf(level).getNextStartedActivity());
		assertTrue(level.isFinishing());
	}

	@Test
	public void theRecordKeepsTheMostTilesOrTheLeastTime() throws Exception {
		// Seeded records: 5 tiles for 30 seconds, 20000 ms for 50 tiles, 5 tiles for 1s per step.
		scores().edit().putInt(LevelActivity.PREF_SCORES_30_SEC_KEYWORD, 5)
				.putInt(LevelActivity.PREF_SCORES_50_TILES_KEYWORD, 20000)
				.putInt(LevelActivity.PREF_SCORES_1S_PER_STEP_KEYWORD, 5).commit();
		// 3 tiles is below the stored 5, so the record stays and is shown as 5.
		level(LevelActivity.MODE_30_SEC).finishLevel(3);
		assertEquals("5", dialogText(R.id.recordValue));
		// 8 beats 5 in tile count, so it replaces the 1s-per-step record.
		level(LevelActivity.MODE_ENDLESS_RUNNER).finishLevel(8);
		// For 50 tiles less time is better, so 25000 ms loses to 20000, shown as 20.0 seconds.
		level(LevelActivity.MODE_50_TILES).finishLevel(25000);
		assertEquals("20.0", dialogText(R.id.recordValue));
		// A failed 50-tiles level changes no record.
		level(LevelActivity.MODE_50_TILES).finishLevel(LevelActivity.FAILED_LEVEL);
		assertEquals(5, scores().getInt(LevelActivity.PREF_SCORES_30_SEC_KEYWORD, 0));
		assertEquals(8, scores().getInt(LevelActivity.PREF_SCORES_1S_PER_STEP_KEYWORD, 0));
		assertEquals(20000, scores().getInt(LevelActivity.PREF_SCORES_50_TILES_KEYWORD, 0));
		// 15000 ms is under 20000, so it becomes the new record.
		level(LevelActivity.MODE_50_TILES).finishLevel(15000);
		assertEquals(15000, scores().getInt(LevelActivity.PREF_SCORES_50_TILES_KEYWORD, 0));
	}

	@Test
	public void anInterstitialIsAskedForAtMostOnceInFourMinutes() throws Exception {
		SharedPreferences last = RuntimeEnvironment.getApplication()
				.getSharedPreferences(LevelActivity.PREF_LAST_INTERSTITIAL, 0);
		long before = System.currentTimeMillis();
		level(LevelActivity.MODE_30_SEC);
		// Opening a level asks for an interstitial and stores the time it asked.
		long asked = last.getLong(LevelActivity.LAST_INTERSTITIAL_TIME, 0);
		assertTrue(asked >= before);
		last.edit().putLong(LevelActivity.LAST_INTERSTITIAL_TIME, asked - 60000).commit();
		// 60 s since the last ask is within four minutes (240000 ms), so the stored time is left
		// alone.
		level(LevelActivity.MODE_30_SEC);
		assertEquals(asked - 60000, last.getLong(LevelActivity.LAST_INTERSTITIAL_TIME, 0));
		last.edit().putLong(LevelActivity.LAST_INTERSTITIAL_TIME, asked - 250000).commit();
		// 250000 ms is past 240000, so a new ask writes a fresh time.
		level(LevelActivity.MODE_30_SEC);
		assertTrue(last.getLong(LevelActivity.LAST_INTERSTITIAL_TIME, 0) >= asked);
	}

	@Test
	public void aTouchWhileTheRowsSlideGivesTheRowUnderTheFinger() {
		// A one-element array lets the anonymous listener hand the row back to the test.
		final int[] touched = new int[1];
		GameView view = new GameView(RuntimeEnvironment.getApplication(), new GameModel(),
				new GameView.TouchListener() {
					@Override
					public void onTouch(int row, int col) {
						touched[0] = row;
					}
				});
		// A 400 by 800 layout gives four 200-pixel slots, so y = 500 sits in the middle of slot 2
		// (400 to 600).
		view.layout(0, 0, 400, 800);
		view.markStep();
		// Half way down slot 2, which shows row 3 early in the slide and row 2 late in it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
		// Which row slot 2 shows depends on how far the slide started by markStep has run when the
		// touch lands, so either answer is accepted.
		assertTrue(touched[0] == 2 || touched[0] == 3);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gameViewDrawsTheTilesAndTheFeet() throws Exception {
		LevelActivity level = level(LevelActivity.MODE_30_SEC);
		GameModel model = model(level);
		GameView view = (GameView) field("view").get(level);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int cellWidth = view.getWidth() / 4;
		int cellHeight = view.getHeight() / 4;
		for (int col = 0; col < 4; ++col) {
			int x = col * cellWidth + cellWidth / 2;
			boolean white = model.getTile(2, col) == GameModel.TileType.WHITE;
			// The centre of each row 2 cell has the white_right colour exactly when its tile is
			// white.
			assertEquals(white, bitmap.getPixel(x, 2 * cellHeight + cellHeight / 2) == level.getColor(R.color.white_right));
			// The foot stands on row 3's coloured tile.
			if (model.getTile(3, col) != GameModel.TileType.WHITE)
				assertEquals(0xFF212121, bitmap.getPixel(x, 3 * cellHeight + cellHeight / 2));
		}
	}
}
