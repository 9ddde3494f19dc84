/*
 * Launches the app as a user would, from the launch intent the manifest declares, lets the splash
 * request its next screen, starts that screen and waits for its album text to fill. It then prints
 * the reached screen's visible views that carry app ids, along with any dialog still showing.
 * Nothing is asserted and the waitUntil results are ignored, so a timeout shows up only in the
 * printed output.
 */
package fr.melvono.musicme;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.melvono.musicme.host.Host;

/**
 * The app's start (README): the replacement server, then the launcher activity the manifest names,
 * the splash's hand-over, and the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Host.start();
		Application lApp = RuntimeEnvironment.getApplication();
		Intent lLauncher = lApp.getPackageManager().getLaunchIntentForPackage(lApp.getPackageName());
		Activity lSplash = Host.startActivity(lLauncher);
		System.out.println("Launcher: " + lSplash.getClass().getSimpleName());
		// The splash's request for the next screen is only queued here; startNextActivity below is
		// what actually starts it.
		Host.waitUntil(() -> shadowOf(lApp).peekNextStartedActivity() != null, 10000);
		Activity lHome = Host.startNextActivity();
		System.out.println("Reached: " + lHome.getClass().getSimpleName());
		View lAlbums = lHome.findViewById(R.id.layout_main_screen_album_text_1);
		// Returns after up to 10 s whether or not the text arrived, and then another second of
		// work runs before printing.
		Host.waitUntil(() -> ((TextView) lAlbums).getText().length() > 0, 10000);
		Host.run(1000);
		print(lHome.getWindow().getDecorView(), "");
		for (Dialog lDialog : ShadowDialog.getShownDialogs()) {
			if (lDialog.isShowing()) {
				System.out.println("Dialog on top: " + lDialog.getClass().getSimpleName());
			}
		}
	}

	/** Prints each shown view that has an id, with its text or image and enabled state. */
	private static void print(View pView, String pIndent) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (pView.getVisibility() != View.VISIBLE) {
			return;
		}
		String lIndent = pIndent;
		// Only positive ids in the app's own 0x7f resource package are printed, which skips
		// framework ids and lets getResourceEntryName resolve the name.
		if (pView.getId() > 0 && (pView.getId() >>> 24) == 0x7f) {
			String lText = pView instanceof TextView ? " \"" + ((TextView) pView).getText() + "\"" : "";
			if (pView instanceof ImageView && ((ImageView) pView).getDrawable() instanceof BitmapDrawable) {
				Bitmap lImage = ((BitmapDrawable) ((ImageView) pView).getDrawable()).getBitmap();
				// For an image view holding a bitmap, the size replaces any text, e.g. " (image
				// 120x120)"; a null bitmap prints " (no image)".
				lText = lImage == null ? " (no image)" : " (image " + lImage.getWidth() + "x" + lImage.getHeight() + ")";
			}
			System.out.println(pIndent + pView.getResources().getResourceEntryName(pView.getId()) + lText
					+ (pView.isEnabled() ? "" : " (disabled)") + (pView.hasOnClickListeners() ? " [tap]" : ""));
			// Only a printed view deepens the indent for its children, so unnamed containers add
			// no indentation.
			lIndent = pIndent + "  ";
		}
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				print(((ViewGroup) pView).getChildAt(i), lIndent);
			}
		}
	}
}
