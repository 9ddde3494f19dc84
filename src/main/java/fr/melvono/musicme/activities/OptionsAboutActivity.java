/*
 * Shows the about layout and, on creation, logs the audio cache's used and maximum percentages.
 */
package fr.melvono.musicme.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;

public class OptionsAboutActivity extends BaseActivity {

	/**
	 * Tag used to identify OptionsAboutActivity log outputs
	 */
	public static final String TAG = "OptionsActivity";

	TextView mAboutText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewElementsAndControls();
		Log.i(TAG, "Current cache size %: " + AudioPlayer.getCurrentUsedMemoryPercent());
		Log.i(TAG, "Max cache size %: " + AudioPlayer.getMaxCachingPercent());
	}

	/**
	 * The menu is offered here but the header player button is not, and the screen is declared
	 * usable offline.
	 */
	@Override
	public boolean isMenuEnabled() {
		return true;
	}

	@Override
	public void initViewElementsAndControls() {
		setContentView(R.layout.layout_options_about);
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled() {
		return false;
	}

	@Override
	public boolean canWorkInOfflineMode() {
		return true;
	}
}
