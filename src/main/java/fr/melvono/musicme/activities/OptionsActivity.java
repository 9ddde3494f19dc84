/*
 * Settings screen that binds each control to Settings or to an audio action: an offline-mode
 * checkbox, a cache-size seek bar, and buttons that clear the audio cache or stored audio files
 * after a confirmation dialog or open the about and help screens. The checkbox and seek bar take
 * their starting state from Settings before their listeners are attached, so loading those values
 * writes nothing back and triggers no side effects. Changes are saved as they happen, with no
 * separate apply step.
 */
package fr.melvono.musicme.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.tools.Settings;
import fr.fentefen.android.tools.resource.ResourceManager;

public class OptionsActivity extends BaseActivity {
	/**
	 * Tag used to identify OptionsActivity log outputs
	 */
	public static final String TAG = "OptionsActivity";

	CheckBox mUserConnectionMode;

	Button mButtonInfo;

	TextView mVersionInfo;

	SeekBar mSeekBar;

	TextView mSeekBarText;

	Button mButtonClearCache;

	Button mButtonCleadData;

	Button mButtonHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewElementsAndControls();
		Log.i(TAG, "Current cache size %: " + AudioPlayer.getCurrentUsedMemoryPercent());
		Log.i(TAG, "Max cache size %: " + AudioPlayer.getMaxCachingPercent());
	}

	@Override
	public void onConnectionStateChanged() {
		super.onConnectionStateChanged();
	}

	@Override
	public boolean isMenuEnabled() {
		return true;
	}

	@Override
	public void initViewElementsAndControls() {
		setContentView(R.layout.layout_options);
		mUserConnectionMode = (CheckBox) findViewById(R.id.layout_options_mode_hors_checkbox);
		// Only a logged-in user can switch modes; the box shows checked for offline, the inverse
		// of the stored online flag.
		mUserConnectionMode.setEnabled(Settings.isUserLogged());
		mUserConnectionMode.setChecked(!Settings.getUserConnectionModeIsOnline());
		mUserConnectionMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Going offline stops playback and cancels pending downloads before the mode is
				// saved; unchecking only stores online mode.
				if (isChecked) {
					AudioPlayer.stopPlaying();
					mDatabase.cancelAllDownloadingFiles();
				}
				Settings.setUserConnectionModeIsOnline(!isChecked);
			}
		});

		mButtonInfo = (Button) findViewById(R.id.layout_options_more_about_button);
		mButtonInfo.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent lOptionsAboutIntent = new Intent(OptionsActivity.this, OptionsAboutActivity.class);
				startActivity(lOptionsAboutIntent);
			}
		});

		mVersionInfo = (TextView) findViewById(R.id.layout_options_version);
		mVersionInfo.setText(getString(R.string.STR_OPTIONS_VERSION) + " " + Settings.getApplicationVersion());

		mSeekBarText = (TextView) findViewById(R.id.layout_options_cache_seek_bar_text);
		mSeekBar = (SeekBar) findViewById(R.id.layout_options_cache_seek_bar);
		// Progress is set before the listener is attached, so loading the stored value does not
		// save it again.
		mSeekBar.setProgress(Settings.getMaxCacheSizePercent());
		mSeekBarText.setText(Settings.getMaxCacheSizePercent() + "%");

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change is saved at once, including changes not made by the user.
				Settings.setMaxCacheSizePercent(progress);

				// Label: 0 shows the minimum string, 100 the maximum string, any other value the
				// number, so 42 becomes "42%".
				if (progress < 1) {
					mSeekBarText.setText(getString(R.string.STR_OPTIONS_SEEKBAR_MIN));
				} else if (progress == 100) {
					mSeekBarText.setText(getString(R.string.STR_OPTIONS_SEEKBAR_MAX));
				} else {
					mSeekBarText.setText(progress + "%");
				}
			}
		});

		mButtonClearCache = (Button) findViewById(R.id.layout_options_delete_cache_button);
		mButtonClearCache.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog per click; both buttons dismiss it, and only the OK button clears
				// the cache.
				final Dialog lDialog = new Dialog(OptionsActivity.this);
				lDialog.setContentView(R.layout.layout_app_clear_cache_dialog);
				lDialog.setTitle(getString(R.string.STR_OPTIONS_DIALOG_CLEAR_CACHE_TITLE));
				// The platform title view is made multi-line and centred so a long title wraps
				// instead of being cut.
				TextView lDialogTitle = (TextView) lDialog.findViewById(android.R.id.title);
				lDialogTitle.setSingleLine(false);
				lDialogTitle.setGravity(Gravity.CENTER);
				Button lCancelButton = (Button) lDialog.findViewById(R.id.layout_app_clear_cache_button_cancel);
				lCancelButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						lDialog.dismiss();
					}
				});
				Button lAccept = (Button) lDialog.findViewById(R.id.layout_app_clear_cache_button_ok);
				lAccept.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						AudioPlayer.clearCache();
						lDialog.dismiss();
					}
				});
				lDialog.show();
			}
		});

		mButtonCleadData = (Button) findViewById(R.id.layout_options_delete_data_button);
		mButtonCleadData.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same confirmation pattern as the cache dialog, with its own layout, title and
				// buttons.
				final Dialog lDialog = new Dialog(OptionsActivity.this);
				lDialog.setContentView(R.layout.layout_app_clear_data_dialog);
				lDialog.setTitle(getString(R.string.STR_OPTIONS_DIALOG_CLEAR_DATA_TITLE));
				TextView lDialogTitle = (TextView) lDialog.findViewById(android.R.id.title);
				lDialogTitle.setSingleLine(false);
				lDialogTitle.setGravity(Gravity.CENTER);
				Button lCancelButton = (Button) lDialog.findViewById(R.id.layout_app_clear_data_button_cancel);
				lCancelButton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						lDialog.dismiss();
					}
				});
				Button lAccept = (Button) lDialog.findViewById(R.id.layout_app_clear_data_button_ok);
				lAccept.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// Removes every stored file whose name contains "audio_". The track states
						// are refreshed afterwards so the database matches the files that are
						// left. A visitor has no database.
						ResourceManager.deleteFilesWithFileNames(ResourceManager.getFileNamesContaining("audio_"));
						if (mDatabase != null) {
							mDatabase.refreshTrackStates();
						}
						lDialog.dismiss();
					}
				});
				lDialog.show();
			}
		});

		mButtonHelp = (Button) findViewById(R.id.layout_options_help_button);
		mButtonHelp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help page bundled in the app, available offline too.
				Intent lOptionsHelpIntent = new Intent(OptionsActivity.this, OptionsHelpActivity.class);
				startActivity(lOptionsHelpIntent);
			}
		});

	}

	@Override
	public boolean isHeaderPlayerButtonEnabled() {
		// The header's player button is offered only while a track is current.
		return AudioPlayer.getCurrentTrack() != null;
	}

	@Override
	public boolean canWorkInOfflineMode() {
		return true;
	}
}
