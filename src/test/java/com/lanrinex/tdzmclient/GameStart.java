/*
 * Walks the app from its launcher intent the way a first-time user would: agrees in the privacy
 * dialog on the splash screen, confirms the storage explanation, and grants both permissions the
 * system asks for. It then gives the game view a 1280x720 surface and three frames. Each screen
 * goes through open, which sets the activity up from its intent's component and idles the looper;
 * every step is printed through say. It asserts nothing itself, and its output is the engine's
 * parameters, calls and messages and the provider in use.
 */
package com.lanrinex.tdzmclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanrinex.engine.ShadowMainActivity;
import com.lanrinex.engine.ShadowSG2DNative;
import com.lanrinex.engine.ShadowServiceProvider;
import com.lanrinex.sg2d.android.GLESView;
import com.lanrinex.server.GameServers;
import com.lanrinex.tdzmclient.sp.core.GameSP;
import com.lanrinex.tdzmclient.update.VersionUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app from its launcher activity as a first-time user who agrees and grants,
 * gives the game view a surface and a few frames, and prints each screen and what the engine got.
 * Not a test: `mvn test -Dtest=GameStart` runs it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() throws Exception {
		GameRun.device(0x20000);
		GameRun.freshStatics();
		GameServers.start();
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent names the first activity, so the run follows the same entry point as
		// the device.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		// The splash shows the privacy dialog as soon as it is set up, so the latest dialog is
		// that one.
		Activity splash = open(launch);
		Dialog privacy = ShadowDialog.getLatestDialog();
		say("screen", splash.getLocalClassName() + ", dialog: " + texts(privacy.getWindow().getDecorView()));
		say("  page", shadowOf(GameRun.find(privacy.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		say("  tap", "同意");
		GameRun.findText(privacy.getWindow().getDecorView(), "同意").performClick();

		// Agreeing makes the splash start the next activity, which is opened from the intent it
		// recorded.
		Activity gate = open(shadowOf(splash).getNextStartedActivity());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		say("screen", gate.getLocalClassName() + ", dialog: " + alert(ask));
		say("  tap", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameRun.idle();
		ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
		say("  system asks", String.join(", ", request.requestedPermissions) + ": granted");
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// Both results are granted, matching the two permissions the gate asks for, which lets it
		// start the game activity.
		gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		MainActivity game = (MainActivity) open(shadowOf(gate).getNextStartedActivity());
		// The first child of the content frame is printed so the output shows which view the game
		// put on screen.
		View content = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		say("screen", game.getLocalClassName() + ", content view: " + content.getClass().getSimpleName()
				+ ", language " + game.m_GidType);
		GLESView view = game.getGLESView();
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 1280, 720);
		// Three frames after the surface so that the engine runs past its first frame.
		for (int i = 0; i < 3; i++) {
			view.onDrawFrame(null);
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof VersionUpdate) {
				// Each VersionUpdate thread is joined for up to ten seconds, so any dialog it
				// posts is on the main looper before the idle below.
				t.join(10000);
			}
		}
		GameRun.idle();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// A null latest dialog, or the same permission dialog as before, means the update check
		// showed nothing.
		say("  update check", latest == null || latest == ask ? "up to date, nothing shown" : alert(latest));
		say("engine params", ShadowMainActivity.params.toString());
		for (String call : ShadowSG2DNative.calls) {
			say("engine call", call);
		}
		for (String message : ShadowServiceProvider.messages) {
			say("engine message", message);
		}
		say("service provider", GameSP.sp.getClass().getSimpleName() + ", spid " + GameSP.sp.getSPID());
	}

	/**
	 * The intent's component class name is loaded and built with the intent, so the activity sees
	 * the same extras it was started with.
	 */
	private static Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type =
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		GameRun.idle();
		return activity;
	}

	private static void say(String what, CharSequence text) {
		System.out.println("[start] " + what + ": " + text);
	}

	private static String alert(AlertDialog dialog) {
		StringBuilder s = new StringBuilder("\"" + shadowOf(dialog).getTitle() + "\" / \""
				+ shadowOf(dialog).getMessage() + "\"");
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			// Only buttons that exist and are visible are listed, so a one-button dialog shows a
			// single bracket.
			if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
				s.append(" [").append(dialog.getButton(which).getText()).append(']');
			}
		}
		return s.toString();
	}

	/**
	 * Walks the view tree depth first and joins every TextView's text in brackets, buttons
	 * included, in child order.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				s.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return s.toString();
	}
}
