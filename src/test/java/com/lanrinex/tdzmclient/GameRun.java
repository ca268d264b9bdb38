package com.lanrinex.tdzmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrinex.engine.ShadowMainActivity;
import com.lanrinex.engine.ShadowSG2DNative;
import com.lanrinex.engine.ShadowServiceProvider;
import com.lanrinex.sg2d.android.GLESView;
import com.lanrinex.sg2d.android.SG2DNative;
import com.lanrinex.tdzmclient.sp.core.GameSP;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The device's part and the game's start, as the tests and the start share them. */
public class GameRun {
	/** A device with GLES 2 (0x20000) or below it, and external storage mounted. */
	public static void device(int glEsVersion) {
		// reqGlEsVersion keeps the major version in the high 16 bits: 0x20000 is 2.0, 0x10000 is
		// 1.0.
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = glEsVersion;
		shadowOf(am).setDeviceConfigurationInfo(info);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** This app's installed package, as the package manager keeps it, for a test to change. */
	public static PackageInfo installed() {
		Context app = RuntimeEnvironment.getApplication();
		// This is the package manager's own copy, so metadata put here is seen by activities
		// started afterwards.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	}

	/** App statics outlive a test in the same sandbox: a fresh start sets them back. */
	public static void freshStatics() {
		// GLESView.UseAndroidEdit goes back to false, so only this start's metadata can set it.
		MainActivity.singleton = null;
		GameSP.sp = null;
		SG2DNative.context = null;
		GLESView.UseAndroidEdit = false;
		ShadowSG2DNative.reset();
		ShadowMainActivity.reset();
		ShadowServiceProvider.reset();
	}

	/** MainActivity created, started and resumed on a GLES 2 device, its init steps run. */
	public static ActivityController<MainActivity> startGame() {
		device(0x20000);
		freshStatics();
		// setup creates, starts and resumes the activity. The init steps posted in onCreate run
		// only on the idle that follows.
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return game;
	}

	/** The latest alert dialog is showing with this title, message and buttons (null: not checked). */
	public static AlertDialog assertDialog(String title, String message, String positive, String negative) {
		// If no alert dialog was shown at all, this fails.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle());
		assertEquals(message, shadowOf(dialog).getMessage());
		assertEquals(positive, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		if (negative != null) {
			assertEquals(negative, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		}
		return dialog;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, as work from other threads arrives. */
	public static void until(BooleanSupplier condition) {
		// Ten-second deadline. The condition is checked after each idle, so a condition met on the
		// last round still passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// Pause so other threads can post their work between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static <T extends View> T find(View view, Class<T> type) {
		return type.cast(findView(view, type::isInstance));
	}

	public static View findText(View view, String text) {
		// Matches a TextView's whole text, not a part of it.
		return findView(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	private static View findView(View view, Predicate<View> match) {
		// Depth-first, parent before children. The first match wins; null when nothing matches.
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findView(((ViewGroup) view).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
