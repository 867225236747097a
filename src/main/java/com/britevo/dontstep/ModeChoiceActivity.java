/*
 * Screen with three buttons, each starting LevelActivity in one mode through LevelActivity.start;
 * mode_60s starts MODE_30_SEC, mode_50t starts MODE_50_TILES and mode_endless starts endless mode.
 * This activity stays beneath the level in the back stack.
 */
package com.britevo.dontstep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ModeChoiceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.level_model_choice);

		findViewById(R.id.mode_60s)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LevelActivity.start(ModeChoiceActivity.this,
								LevelActivity.MODE_30_SEC);
					}
				});
		findViewById(R.id.mode_50t)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LevelActivity.start(ModeChoiceActivity.this,
								LevelActivity.MODE_50_TILES);
					}
				});
		findViewById(R.id.mode_endless)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LevelActivity.start(ModeChoiceActivity.this,
								LevelActivity.MODE_ENDLESS_RUNNER);
					}
				});
	}

	/**
	 * Opened by the main menu's new game button.
	 */
	public static void start(Activity from) {
		Intent intent = new Intent(from, ModeChoiceActivity.class);
		from.startActivity(intent);

	}
}
