/*
 * Runs one round of the tile game in one of three modes chosen by the "mode" extra, driven by
 * touches on a GameView and a Timer that ticks every 100 ms. Touches advance the model or end the
 * round; each tick posts time, score and record text to the UI thread and may end the round.
 * finishLevel ends every round: it stops the timer, saves the record under a per-mode key in the
 * "scores" preferences and shows a Game Over dialog. Its buttons go through finishActivity, which
 * may show an interstitial first and leave the restart or close to onResume through the retry and
 * closing flags. Some fields are read on the Timer's thread while the UI thread writes them.
 */
package com.britevo.dontstep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class LevelActivity extends Activity {

	/**
	 * Values of the "mode" extra, written by start() and read in onCreate; any other value makes
	 * modeName return "undefined" and skips every mode branch.
	 */
	public static final int MODE_30_SEC = 0;
	public static final int MODE_50_TILES = 1;
	public static final int MODE_ENDLESS_RUNNER = 2;

	/**
	 * Milliseconds allowed between steps in endless mode before the round ends.
	 */
	private static final int ENDLESS_PACE = 1000;
	private static final long LEVEL_TIME = 30000; // 30 secs *1000
	/**
	 * Steps needed to complete a 50-tiles round.
	 */
	private static final int MODE_50_TILES_NUM = 50;

	/**
	 * Preferences file for the high scores; MainActivity reads the same file and keys for its
	 * summary.
	 */
	public static final String PREF_SCORES_KEYWORD = "scores";
	public static final String PREF_SCORES_30_SEC_KEYWORD = "high_score_60_sec";
	public static final String PREF_SCORES_50_TILES_KEYWORD = "high_score_50_tiles";
	public static final String PREF_SCORES_1S_PER_STEP_KEYWORD = "high_score_1s_per_step";

	public static final String PREF_LAST_INTERSTITIAL = "last_interstitial";
	public static final String LAST_INTERSTITIAL_TIME = "last_interstitial_time";

	/**
	 * Minimum gap between interstitial loads: 1000 * 60 * 4 = 240000 ms, four minutes.
	 */
	public static int INTERSTITIAL_INTERVAL = 1000 * 60 * 4;
	// to indicate the user has failed to beat a level in 50 tiles mode
	public static final int FAILED_LEVEL = -1;
	
	public static final String NEW_USER_KEYWORD = "new_user";
	
	private GameModel model;
	private GameView view;
	private TextView timeValue;
	private TextView scoreValue;
	private TextView recordValue;
	private Timer timer;
	private StringBuilder progress = new StringBuilder();
	/**
	 * 0 until the first touch; every timer treats 0 as "not started yet".
	 */
	private long timeStarted = 0;
	/**
	 * Milliseconds from the first touch to the latest successful step, set only on steps; it is
	 * the 50-tiles score and the endless mode's reference point.
	 */
	private long timeElapsed = 0;
	private int highScore = 0;
	/**
	 * Set when an interstitial is shown so onResume closes this activity once the ad returns
	 * control.
	 */
	private boolean closing = false;
	private boolean retry = false;
	private int mode = MODE_30_SEC;
	/**
	 * True once finishLevel has run; it blocks a second dialog and stops onResume from scheduling
	 * a timer.
	 */
	private boolean finished = false;
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("Crimson", "creating level activity");
		Intent intent = getIntent();
		// Without the extra the mode stays MODE_30_SEC.
		if (intent.hasExtra("mode"))
			mode = intent.getExtras().getInt("mode");
		model = new GameModel();
		view = new GameView(this, model, new GameView.TouchListener() {
			@Override
			public void onTouch(int row, int col) {
				// The clock starts on the first tap, so time before it is not counted.
				if (timeStarted == 0)
					timeStarted = System.currentTimeMillis();
				// Only row 2 of the tapped column is checked; the row argument is not used. A
				// non-white tile counts as a step.
				if (model.getTile(2, col) != GameModel.TileType.WHITE) {
					timeElapsed = System.currentTimeMillis() - timeStarted;
					model.makeStep();
					view.markStep();
					finished = false;
				} else {
					// Touching a white tile ends the round: 30-sec and endless score the steps
					// taken, while 50-tiles records a failure.
					if (mode == MODE_30_SEC)
						finishLevel(model.steps());
					else if (mode == MODE_50_TILES) {
						finishLevel(FAILED_LEVEL); // failed to beat level
					} else if (mode == MODE_ENDLESS_RUNNER) {
						finishLevel(model.steps());
					}
				}
				view.invalidate();
			}
		});
		setContentView(R.layout.activity_main);
		((ViewGroup) findViewById(R.id.gameContainer)).addView(view);
		timeValue = findViewById(R.id.timeValue);
		scoreValue = findViewById(R.id.scoreValue);
		recordValue = findViewById(R.id.recordValue);

		SharedPreferences scores = getSharedPreferences(
				PREF_SCORES_KEYWORD, MODE_PRIVATE);
		// Loaded once here; bestScore and the timers compare the live round against this value,
		// not against later writes.
		highScore = scores.getInt(highScoreKey(), highScoreDefault());
		recordValue.setText(highScoreText());
		// preload an interstitial advertisement if the relevant interval has elapsed
		interstitialAd = new InterstitialAd(this);
		preloadInterstitial();
	}

	/**
	 * Requests an ad only when more than INTERSTITIAL_INTERVAL ms have passed since the stored
	 * time, and stores the request time, not the display time. With a stored 0 the first call
	 * always loads; a call 200000 ms after a load skips because 200000 < 240000.
	 */
	private void preloadInterstitial() {
		SharedPreferences lastInterstitial = getSharedPreferences(PREF_LAST_INTERSTITIAL, MODE_PRIVATE);
		long lastInterstitialTime = lastInterstitial.getLong(LAST_INTERSTITIAL_TIME, 0);
		if (System.currentTimeMillis() > lastInterstitialTime  + INTERSTITIAL_INTERVAL) {
			SharedPreferences.Editor editor = lastInterstitial.edit();
			editor.putLong(LAST_INTERSTITIAL_TIME, System.currentTimeMillis());
			editor.apply();
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		    // Create ad request.
		    AdRequest adRequest = new AdRequest.Builder().build();
		    interstitialAd.loadAd(adRequest);
		}
	}

	private String modeName() {
		return mode == MODE_30_SEC ? "30_sec"
				: mode == MODE_50_TILES ? "50_tiles" : mode == MODE_ENDLESS_RUNNER ? "endless"
				: "undefined";
	}

	@Override
	protected void onResume() {

		((CrimsonApplication) getApplication())
				.sendScreenView("level_activity/" + modeName());

		super.onResume();
		Log.d("Crimson", "Resuming level activity");
		// Set by Retry when an ad was shown: the new level starts before the closing check below
		// finishes this one.
		if (retry) {
			retry = false;
			start(this, mode);
		}
		if (closing) {
			closing = false;
			finish();
		}
		// onPause cancels the timer, so each resume of a level still in play starts a new one.
		if (!finished) {
			timer = new Timer();
			if (mode == MODE_30_SEC)
				setup30SecTimer();
			else if (mode == MODE_50_TILES)
				setup50TilesTimer();
			else if (mode == MODE_ENDLESS_RUNNER)
				setupEndlessTimer();
		}
	}

	/**
	 * Once the 50th step lands, the score is the time of the latest step in ms, not the current
	 * time.
	 * Shown as seconds with one decimal: 12345 ms gives "12.3".
	 */
	private void setup50TilesTimer() {
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Polled each tick, so the round ends up to 100 ms after the 50th step.
				if (model.steps() >= MODE_50_TILES_NUM) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// finishLevel's finished guard drops calls queued by later ticks
							// before the cancel takes effect.
							finishLevel((int) timeElapsed);
						}
					});
				} else {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setLength(0);
							progress.append(timeElapsed / 1000);
							progress.append(".");
							progress.append((timeElapsed / 100) % 10);
							timeValue.setText(progress.toString());
							progress.setLength(0);
							// Remaining tiles, e.g. 12 steps shows 38.
							progress.append(MODE_50_TILES_NUM - model.steps());
							scoreValue.setText(progress.toString());
							progress.setLength(0);
							progress.append(bestScore() / 1000);
							progress.append(".");
							progress.append((bestScore() / 100) % 10);
							// A stored FAILED_LEVEL with the round unfinished shows "-" instead of
							// a time.
							recordValue.setText(bestScore() != FAILED_LEVEL ? progress.toString() : "-");
						}
					});

				}
			}
		}, 0, 100);
	}

	private void setup30SecTimer() {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Local time since the first touch, shadowing the field; it stays 0 before the
				// first touch, so the countdown holds at 30.
				long timeElapsed = 0;
				if (timeStarted > 0)
					timeElapsed = System.currentTimeMillis() - timeStarted;
				// Ends only when strictly more than 30000 ms have passed.
				if (timeElapsed > LEVEL_TIME) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishLevel(model.steps());
						}
					});
				} else {
					final long elapsed = timeElapsed;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setLength(0);
							// Whole seconds left, truncated: 12500 ms elapsed gives 17500 / 1000 =
							// 17.
							progress.append((int) (LEVEL_TIME - elapsed) / 1000);
							timeValue.setText(progress.toString());
							progress.setLength(0);
							progress.append(model.steps());
							scoreValue.setText(progress.toString());
							progress.setLength(0);
							// bestScore already includes the current round, so the record rises
							// live as steps pass it.
							progress.append(bestScore());
							recordValue.setText(progress.toString());
						}
					});
				}
			}
		}, 0, 100);
	}

	/**
	 * Runs on the UI thread, so finishLevel is called directly. Time since the last step = now -
	 * timeStarted - timeElapsed. With 500 ms gone, the fadeout is 500 / 1000 = 0.5, and at 1000
	 * ms the level ends.
	 */
	private void setupEndlessTimer() {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						progress.setLength(0);
						// Seconds from the first touch to the latest step, not to now.
						progress.append((int) timeElapsed / 1000);
						timeValue.setText(progress.toString());
						progress.setLength(0);
						progress.append(model.steps());
						scoreValue.setText(progress.toString());
						progress.setLength(0);
						progress.append(bestScore());
						recordValue.setText(progress.toString());

						// Nothing fades or ends before the first touch.
						if (timeStarted > 0) {
							long timeSinceLastStep = System
									.currentTimeMillis() - timeStarted
									- timeElapsed;
							if (timeSinceLastStep < ENDLESS_PACE) {
								view.setFadeout(timeSinceLastStep
										/ (float) ENDLESS_PACE);
							} else {
								finishLevel(model.steps());
							}
						}
					}
				});
			}
		}, 0, 100);

	}

	@Override
	protected void onPause() {
		Log.d("Crimson", "onPause");
		// A cancelled Timer takes no new tasks; onResume schedules a new one.
		timer.cancel();
		super.onPause();
	}

	/**
	 * Record to display: the better of the loaded high score and the current round. In 50-tiles
	 * the round counts only after 50 steps; an unknown mode gives 0.
	 */
	private int bestScore() {
		return mode == MODE_30_SEC ? bestScore(model.steps(), highScore)
				: mode == MODE_50_TILES ? model.steps() >= MODE_50_TILES_NUM ? bestScore(
						highScore, (int) timeElapsed)
						: highScore
						: mode == MODE_ENDLESS_RUNNER ? bestScore(
								model.steps(), highScore)
								: 0;
	}

	private int bestScore(int score1, int score2) {
		// FAILED_LEVEL on either side yields the other; without this, min(-1, 15000) in 50-tiles
		// would pick the failure.
		if (score1 == FAILED_LEVEL)
			return score2;
		else if (score2 == FAILED_LEVEL)
			return score1;
		if (mode == MODE_30_SEC) {
			return Math.max(score1, score2);
		} else if (mode == MODE_50_TILES) {
			// min time wins
			return Math.min(score1, score2);
		} else if (mode == MODE_ENDLESS_RUNNER) {
			return Math.max(score1, score2);
		}
		return 0;
	}

	/**
	 * Called from touches and from timer ticks; the finished check makes every call after the
	 * first a no-op.
	 */
	protected void finishLevel(int score) {
		if (finished)
			return;
		timer.purge();
		timer.cancel();
		finished = true;
		// Saved before the dialog is built; the dialog's record text comes from bestScore, which
		// uses the highScore loaded in onCreate.
		updateRecord(score);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.high_score_alert,
				findViewById(R.id.alert_container));
		builder.setView(layout);
		if (mode == MODE_50_TILES) {
			progress.setLength(0);
			// Milliseconds shown as seconds with one decimal: 15432 gives "15.4"; FAILED_LEVEL
			// shows "-" below.
			progress.append(score / 1000);
			progress.append(".");
			progress.append((score / 100) % 10);
			((TextView) layout.findViewById(R.id.scoreValue))
					.setText((score != FAILED_LEVEL) ? progress.toString()
							: "-");
			progress.setLength(0);
			progress.append(bestScore() / 1000);
			progress.append(".");
			progress.append((bestScore() / 100) % 10);
			((TextView) layout.findViewById(R.id.recordValue)).setText(bestScore() != FAILED_LEVEL ? progress.toString()
					: "-");

		} else if (mode == MODE_30_SEC) {
			((TextView) layout.findViewById(R.id.scoreValue)).setText(score
					+ "");
			((TextView) layout.findViewById(R.id.recordValue))
					.setText(bestScore() + "");
		} else if (mode == MODE_ENDLESS_RUNNER) {
			((TextView) layout.findViewById(R.id.scoreValue)).setText(score
					+ "");
			((TextView) layout.findViewById(R.id.recordValue))
					.setText(bestScore() + "");
		}
		// Not cancelable, so the player must choose Retry or Back, and both go through
		// finishActivity.
		builder.setCancelable(false)
				.setPositiveButton(
						"Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								retry = true;
								finishActivity();
							}
						})
				.setNegativeButton("Back",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finishActivity();
							}
						}).setTitle("Game Over")
				.setIcon(R.drawable.ic_launcher);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * With a loaded ad, shows it and defers the restart and close to onResume through the closing
	 * flag; otherwise restarts if asked and closes at once.
	 */
	private void finishActivity() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			closing = true;
			interstitialAd.show();
		} else {
			// The new level starts before this one finishes.
			if (retry)
				start(this, mode);
			Log.d("Crimson", "finishing level activity");
			finish();
		}
	}

	/**
	 * A failed 50-tiles round is never stored. The new score is compared with the stored value,
	 * not the highScore field, and written only when bestScore picks it: 50-tiles with 15000
	 * stored and 14000 scored gives min 14000, which is saved; with FAILED_LEVEL stored, any time
	 * is saved.
	 */
	private void updateRecord(int score) {
		if (score == FAILED_LEVEL)
			return;
		SharedPreferences scores = getSharedPreferences(PREF_SCORES_KEYWORD, MODE_PRIVATE);
		int currentHS = scores
				.getInt(highScoreKey(), highScoreDefault());
		int newHS = bestScore(score, currentHS);
		if (newHS != currentHS) {
			SharedPreferences.Editor editor = scores.edit();
			editor.putInt(highScoreKey(), score);
			editor.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Used by the mode screen and by retry; the mode travels as the "mode" int extra.
	 */
	public static void start(Activity from, int mode) {
		Intent intent = new Intent(from, LevelActivity.class);
		intent.putExtra("mode", mode);
		from.startActivity(intent);

	}

	private String highScoreKey() {
		return mode == MODE_30_SEC ? PREF_SCORES_30_SEC_KEYWORD
				: mode == MODE_50_TILES ? PREF_SCORES_50_TILES_KEYWORD
						: mode == MODE_ENDLESS_RUNNER ? PREF_SCORES_1S_PER_STEP_KEYWORD
								: "";
	}

	/**
	 * 50-tiles defaults to FAILED_LEVEL because lower times win there and 0 would beat every time.
	 */
	private int highScoreDefault() {
		return mode == MODE_30_SEC ? 0 : mode == MODE_50_TILES ? FAILED_LEVEL
				: mode == MODE_ENDLESS_RUNNER ? 0 : 0;

	}

	private String highScoreText() {
		return highScore != FAILED_LEVEL ? "" + highScore : "-";
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}
	}

}
