/*
 * Drives MainActivity, ModeChoiceActivity and FTL2AdActivity under Robolectric, seeding
 * SharedPreferences and the package manager to steer which path each start takes. On create the
 * menu may start FTL2AdActivity, which is throttled by a time stored under
 * PREF_LAST_FTL2_INTERSTITIAL and skipped while the advertised package is installed. When the ad
 * is not started, a notice dialog may show instead, throttled by the static lastCheckTime and
 * silenced for good by a stored dismissed flag. Started intents are read and consumed with
 * getNextStartedActivity, and dialogs are driven by clicking their buttons and idling the main
 * looper.
 */
package com.britevo.dontstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The notice's 10-minute throttle lives in a static field: each test starts in a new process. */
	@Before
	public void newProcess() throws Exception {
		// Without this reset a notice shown by one test would hold back the notice in the next,
		// since the static field outlives a single activity.
		lastNotice(0);
	}

	private static void lastNotice(long time) throws Exception {
		Field lastCheckTime = MainActivity.class.getDeclaredField("lastCheckTime");
		lastCheckTime.setAccessible(true);
		// The field is static, so the target object passed is null.
		lastCheckTime.setLong(null, time);
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	private void adShownAt(long time) {
		// A recent time here keeps the ad from starting, which sends start() down the notice path.
		prefs(MainActivity.PREF_LAST_FTL2_INTERSTITIAL).edit()
				.putLong(MainActivity.LAST_INTERSTITIAL_TIME, time).commit();
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Intent next(Activity activity) {
		// Each call removes the intent it returns and gives null once none are left, so a second
		// read sees only later starts.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String records(Activity activity) {
		return ((TextView) activity.findViewById(R.id.recordValue)).getText().toString();
	}

	private static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// The click's work runs on the main looper, so idling lets its dialog handler finish
		// before the test looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void startShowsEachModesRecordAndAgainOnReturn() {
		prefs(LevelActivity.PREF_SCORES_KEYWORD).edit()
				.putInt(LevelActivity.PREF_SCORES_30_SEC_KEYWORD, 42)
				.putInt(LevelActivity.PREF_SCORES_1S_PER_STEP_KEYWORD, 7).commit();
		ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
		// A missing record shows as "-", and a tile count is followed by "tiles".
		assertEquals("30 seconds : 42 tiles\n50 tiles : -\n1s per step : 7 tiles", records(menu.get()));
		prefs(LevelActivity.PREF_SCORES_KEYWORD).edit()
				.putInt(LevelActivity.PREF_SCORES_50_TILES_KEYWORD, 12345).commit();
		// The records are read again on resume: 12345 ms appears as 12.3s.
		menu.pause().resume();
		assertEquals("30 seconds : 42 tiles\n50 tiles : 12.3s\n1s per step : 7 tiles", records(menu.get()));
	}

	@Test
	public void newGameOpensTheModeChoiceWhoseButtonsStartEachMode() {
		MainActivity menu = start();
		// Setup may already have started the ad, so that intent is cleared before the button's is
		// read.
		shadowOf(menu).clearNextStartedActivities();
		menu.findViewById(R.id.new_game_button).performClick();
		Intent choice = next(menu);
		assertEquals(ModeChoiceActivity.class.getName(), choice.getComponent().getClassName());
		ModeChoiceActivity modes = Robolectric.buildActivity(ModeChoiceActivity.class, choice).setup().get();
		int[] buttons = { R.id.mode_60s, R.id.mode_50t, R.id.mode_endless };
		// The buttons in this order start modes 0, 1 and 2.
		for (int mode = 0; mode < 3; ++mode) {
			modes.findViewById(buttons[mode]).performClick();
			Intent level = next(modes);
			assertEquals(LevelActivity.class.getName(), level.getComponent().getClassName());
			assertEquals(mode, level.getIntExtra("mode", -1));
		}
	}

	@Test
	public void rateMeAsksForTheStorePageAndNothingHappensWithoutAStore() {
		MainActivity menu = start();
		shadowOf(menu).clearNextStartedActivities();
		menu.findViewById(R.id.rate_me_button).performClick();
		assertEquals("market://details?id=com.britevo.dontstep", next(menu).getDataString());
		// From here startActivity fails where nothing resolves the intent, so the second click
		// must start nothing and not crash.
		shadowOf(app).checkActivities(true);
		menu.findViewById(R.id.rate_me_button).performClick();
		assertNull(next(menu));
	}

	@Test
	public void theAdShowsAtMostOnceInTwoHoursAndNeverWhenTheGameIsInstalled() {
		long before = System.currentTimeMillis();
		assertEquals(FTL2AdActivity.class.getName(), next(start()).getComponent().getClassName());
		long shown = prefs(MainActivity.PREF_LAST_FTL2_INTERSTITIAL).getLong(MainActivity.LAST_INTERSTITIAL_TIME, 0);
		assertTrue(shown >= before);
		// A second start right after the first is inside the two-hour window, so no ad.
		assertNull(next(start()));

		// 2 h + 1 s ago makes the ad due again, yet the installed package still blocks it until it
		// is removed.
		adShownAt(shown - 2 * 60 * 60 * 1000 - 1000);
		PackageInfo game = new PackageInfo();
		game.packageName = "com.britevo.followtheline2";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		shadowOf(app.getPackageManager()).installPackage(game);
		assertNull(next(start()));
		shadowOf(app.getPackageManager()).deletePackage(game.packageName);
		assertEquals(FTL2AdActivity.class.getName(), next(start()).getComponent().getClassName());
	}

	@Test
	public void theAdClosesAtTheTopAndOpensTheGamesStorePageBelow() {
		FTL2AdActivity ad = Robolectric.buildActivity(FTL2AdActivity.class).setup().get();
		View view = ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		// Half way down the view is the area that opens the store page.
		float below = view.getHeight() * 0.5f;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, below, 0));
		assertEquals("market://details?id=com.britevo.followtheline2", next(ad).getDataString());

		// Where nothing handles market links, the web store page opens.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=com.britevo.followtheline2"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, below, 0));
		assertEquals(web.getDataString(), next(ad).getDataString());
		// Opening the store page leaves the ad running.
		assertFalse(ad.isFinishing());

		// A tap in the top tenth closes the ad.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, view.getHeight() * 0.1f, 0));
		assertTrue(ad.isFinishing());
		// A second quick tap on the close area, before the activity is gone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, view.getHeight() * 0.1f, 0));
		// Once finishing, the ad starts nothing more, even on a tap meant for the store below.
		assertNull(next(ad));
	}

	@Test
	public void aStartWithoutTheAdOffersTheNewGameAtMostOnceInTenMinutes() {
		adShownAt(System.currentTimeMillis());
		MainActivity menu = start();
		// The positive button opens the advertised game's store page.
		AlertDialog notice = click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.britevo.stayinline", next(menu).getDataString());
		start();
		// A start within ten minutes builds no new dialog, so the latest is still the first one.
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onlyNopeDismissesTheNoticeForGood() throws Exception {
		adShownAt(System.currentTimeMillis());
		MainActivity menu = start();
		AlertDialog later = click(AlertDialog.BUTTON_NEUTRAL);
		// The neutral button only closes the notice; it opens nothing and stores no flag.
		assertNull(next(menu));
		// Just over ten minutes since the last notice makes it due again.
		lastNotice(System.currentTimeMillis() - 10 * 60 * 1000 - 1000);
		start();
		AlertDialog nope = click(AlertDialog.BUTTON_NEGATIVE);
		assertNotSame(later, nope);
		assertTrue(prefs("stay_in_line_notice").getBoolean("dismissed", false));
		// Even with the throttle cleared, the stored dismissed flag keeps the notice from showing
		// again.
		lastNotice(0);
		start();
		assertSame(nope, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theMenuAndTheLevelOfferSettings() {
		// The level is built without a mode extra; only its menu is used here.
		Activity level = Robolectric.buildActivity(LevelActivity.class).setup().get();
		for (Activity activity : new Activity[] { start(), level }) {
			// A PopupMenu supplies a real Menu that onCreateOptionsMenu can fill.
			Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
			assertTrue(activity.onCreateOptionsMenu(menu));
			MenuItem settings = menu.findItem(R.id.action_settings);
			assertEquals("Settings", settings.getTitle().toString());
			assertTrue(activity.onOptionsItemSelected(settings));
		}
	}

	@Test
	public void eachResumeSendsItsScreenName() {
		// Pausing and resuming the menu sends its screen name twice, and the level adds its own
		// name with the mode.
		Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
		Intent level = new Intent(app, LevelActivity.class).putExtra("mode", LevelActivity.MODE_50_TILES);
		Robolectric.buildActivity(LevelActivity.class, level).setup();
		List<String> hits = new ArrayList<String>();
		// The hits are read from the log lines that the Tracker writes under the Analytics tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			hits.add(item.msg);
		assertEquals(Arrays.asList("UA-XXXXXXXX-X screenview main_activity",
				"UA-XXXXXXXX-X screenview main_activity",
				"UA-XXXXXXXX-X screenview level_activity/50_tiles"), hits);
	}
}
