/*
 * Main menu that opens the mode screen, opens the store page for rating and shows the stored high
 * scores of the three modes. Each onStart either opens FTL2AdActivity, at most once every two
 * hours and only when one given package is absent, or else offers a store notice for another game.
 * The notice stops after "Nope" and is limited to once per ten minutes per process. Scores are
 * re-read in onCreate and each onResume, so values saved by LevelActivity show on return.
 */
package com.britevo.dontstep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class MainActivity extends Activity {

	private static final int PLUS_ONE_REQUEST_CODE = 0;
	/**
	 * Static, so the ten-minute gap spans MainActivity instances in one process; it starts at 0,
	 * letting the first check pass.
	 */
	private static long lastCheckTime = 0;
	/**
	 * 1000 * 60 * 60 * 2 = 7200000 ms, two hours.
	 */
	private long FTL2_AD_INTERVAL = 1000 * 60 * 60 * 2;
	/**
	 * File and key for the time the ad screen last opened; the key name matches LevelActivity's
	 * but the file differs.
	 */
	public static final String PREF_LAST_FTL2_INTERSTITIAL = "last_interstitial_ftl2";
	public static final String LAST_INTERSTITIAL_TIME = "last_interstitial_time";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		findViewById(R.id.new_game_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ModeChoiceActivity.start(MainActivity.this);
					}
				});

		findViewById(R.id.rate_me_button)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// When no app handles the market URI, the exception is swallowed and the
						// tap does nothing.
						try {
							Intent iRate = new Intent(Intent.ACTION_VIEW);
							iRate.setData(Uri
									.parse("market://details?id=com.britevo.dontstep"));
							startActivity(iRate);
						} catch (ActivityNotFoundException e) {
						}
					};
				});
		updateHighScore();
	}

	/**
	 * Milliseconds since the time stored in the given file; with none stored it returns the
	 * current epoch time, so interval checks pass on first run.
	 */
	private long timeSinceAd(String adName) {
		SharedPreferences ftl2Pref = getSharedPreferences(adName, MODE_PRIVATE);
		long prevTime = ftl2Pref.getLong(LAST_INTERSTITIAL_TIME, 0);
		return System.currentTimeMillis() - prevTime;		
	}
	
	private void updateAdDisplayTime(String adName) {
		SharedPreferences ftl2Pref = getSharedPreferences(adName, MODE_PRIVATE);
		SharedPreferences.Editor editor = ftl2Pref.edit();
		editor.putLong(LAST_INTERSTITIAL_TIME, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Returns true only when it opened the ad screen; the open time is stored before starting it.
	 */
	private boolean displayFTL2Ad() {
		List<ApplicationInfo> packages = getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		if (timeSinceAd(PREF_LAST_FTL2_INTERSTITIAL) < FTL2_AD_INTERVAL) {
			return false;
		}

		// no ad if ftl2 is already installed
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals("com.britevo.followtheline2")) {
				return false;
			}
		}
		updateAdDisplayTime(PREF_LAST_FTL2_INTERSTITIAL);
		Intent adIntent = new Intent(this, FTL2AdActivity.class);
		startActivity(adIntent);
		return true;
	}

	/**
	 * Sets a flag that permanently stops the notice; "Later" leaves it unset, so the notice
	 * returns after ten minutes.
	 */
	private void dismissNotice() {
		SharedPreferences settings = getSharedPreferences("stay_in_line_notice", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("dismissed", true);
		editor.commit();
	}

	private void showStayInLineNotice() {		
		SharedPreferences settings = getSharedPreferences("stay_in_line_notice", MODE_PRIVATE);
		if (settings.getBoolean("dismissed", false))
			return;
		if (System.currentTimeMillis() - lastCheckTime < 1000 * 60 * 10) // once per 10 min
			return;
		// Stamped when the notice shows, whichever button is then chosen.
		lastCheckTime = System.currentTimeMillis();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Activity activity = this;
		builder.setMessage("Our new game \"Stay In The Line Free\" has just hit the Play Store. If you like this you'll love that one too.")
		       .setCancelable(false)
		       .setPositiveButton("Yes, let's take a look", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Intent intent = new Intent(Intent.ACTION_VIEW);
		        	   intent.setData(Uri.parse("market://details?id=com.britevo.stayinline"));
		        	   try {
		        		   activity.startActivity(intent);
		        	   } catch (ActivityNotFoundException e) {
		        		   
		        	   }
		        	   
		               dialog.dismiss();
		           }
		       })		       
		       .setNeutralButton("Later", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       })
		       .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dismissNotice();
		           }
		       }).setTitle("Our new game").setIcon(R.drawable.stayinline)
		       ;
		AlertDialog alert = builder.create();
		alert.show();
		
		
		
	}	
	
	@Override
	public void onStart() {
		// Runs on every start, before super.onStart. A start that did not open the ad screen offers
		// the notice instead.
		if (!displayFTL2Ad()) showStayInLineNotice();
		super.onStart();
	}

	@Override
	protected void onResume() {

		updateHighScore();

		((CrimsonApplication) getApplication()).sendScreenView("main_activity");
		super.onResume();
	}

	/**
	 * The 50-tiles score is stored in ms and shown in seconds: 15432 gives "15.4s". A missing
	 * value (0) or a stored FAILED_LEVEL fails the > 0 test and shows "-".
	 */
	private void updateHighScore() {
		SharedPreferences scores = getSharedPreferences(
				LevelActivity.PREF_SCORES_KEYWORD, MODE_PRIVATE);
		int highScore30s = scores.getInt(
				LevelActivity.PREF_SCORES_30_SEC_KEYWORD, 0);
		int highScore50t = scores.getInt(
				LevelActivity.PREF_SCORES_50_TILES_KEYWORD, 0);
		int highScore1sps = scores.getInt(
				LevelActivity.PREF_SCORES_1S_PER_STEP_KEYWORD, 0);
		StringBuilder sb = new StringBuilder();
		sb.append("30 seconds : ").append(highScore30s).append(" tiles\n");
		sb.append("50 tiles : ");
		if (highScore50t > 0) {
			sb.append(highScore50t / 1000).append(".").append(
					(highScore50t / 100) % 10).append("s");
		} else {
			sb.append("-");
		}
		sb.append("\n");
		sb.append("1s per step : ").append(highScore1sps).append(" tiles");
		((TextView) findViewById(R.id.recordValue)).setText(sb.toString());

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
