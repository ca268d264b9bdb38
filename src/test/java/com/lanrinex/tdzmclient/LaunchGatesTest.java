/*
 * Checks the two screens in front of the game: the splash's privacy consent, stored in
 * preferences, and the permission gate's handling of the two storage permissions. Each answer path
 * is checked by the activity the screen starts next, read through started, and by whether the
 * screen finishes. askAndAnswer goes through the explanation dialog and the system request, then
 * feeds the given grant results back to the gate.
 */
package com.lanrinex.tdzmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.lanrinex.tdzmclient.sp.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchGatesTest {
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};
	private static final int G = PackageManager.PERMISSION_GRANTED;
	private static final int D = PackageManager.PERMISSION_DENIED;
	private final Application app = RuntimeEnvironment.getApplication();

	/** The class of the next activity it started, past the system's permission requests. */
	private static String started(Activity activity) {
		// Drains the recorded intents until one names a component, so permission requests and
		// other implicit intents are skipped; null means nothing was started.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null) {
				return next.getComponent().getClassName();
			}
		}
		return null;
	}

	@Test
	public void firstLaunchAsksForConsentAndRemembersIt() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Dialog privacy = ShadowDialog.getLatestDialog();
		View page = privacy.getWindow().getDecorView();
		assertNotNull(GameRun.findText(page, "游戏用户协议和隐私政策"));
		assertEquals("file:///android_asset/nano_privacy_policy.html",
				shadowOf(GameRun.find(page, WebView.class)).getLastLoadedUrl());
		// Until the user answers, the splash starts nothing.
		assertNull(started(splash));

		GameRun.findText(page, "同意").performClick();
		// Agreeing stores the consent flag, starts the permission gate and finishes the splash.
		assertTrue(PreferencesUtil.getBoolean(app, "P_F_PRI", "khsp", false));
		assertEquals(PermissionActivity.class.getName(), started(splash));
		assertTrue(splash.isFinishing());

		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A second splash shows no new dialog, because the latest dialog is still the first one,
		// and it goes straight on to the gate.
		assertSame(privacy, ShadowDialog.getLatestDialog());
		assertEquals(PermissionActivity.class.getName(), started(again));
	}

	@Test
	public void rejectingConsentClosesTheApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		GameRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拒绝").performClick();
		assertTrue(splash.isFinishing());
		assertNull(started(splash));
		// Rejecting leaves the flag unset, so the next launch asks again.
		assertFalse(PreferencesUtil.getBoolean(app, "P_F_PRI", "khsp", false));
	}

	@Test
	public void heldPermissionsGoStraightToTheGame() {
		shadowOf(app).grantPermissions(STORAGE);
		PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		// With both permissions already held, no explanation is shown and the game starts at once.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MainActivity.class.getName(), started(gate));
	}

	/** The explanation, the system request and the user's answers to it. */
	private PermissionActivity askAndAnswer(int... answers) {
		PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		GameRun.assertDialog("需要存储权限", "游戏需要读写存储权限来保存游戏资源和更新包，请在接下来的系统提示中允许。", "确定", null)
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameRun.idle();
		ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
		// The request must cover both storage permissions, so the answers passed in line up with
		// them.
		assertEquals(STORAGE.length, request.requestedPermissions.length);
		gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
		return gate;
	}

	@Test
	public void grantingBothStartsTheGame() {
		PermissionActivity gate = askAndAnswer(G, G);
		assertEquals(MainActivity.class.getName(), started(gate));
	}

	@Test
	public void denialThatMayBeAskedAgainExplainsAndAsksAgain() {
		for (String permission : STORAGE) {
			// A rationale on both permissions makes a denial count as one that may be asked again.
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		}
		// One grant and one denial are enough to refuse.
		PermissionActivity gate = askAndAnswer(G, D);
		ShadowActivity.PermissionsRequest first = shadowOf(gate).getLastRequestedPermission();
		GameRun.assertDialog("存储权限被拒绝", "没有存储权限游戏无法运行，请再次允许读写存储权限。", "确定", null)
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameRun.idle();
		// Confirming makes a new system request, and the game still does not start.
		assertNotSame(first, shadowOf(gate).getLastRequestedPermission());
		assertNull(started(gate));
	}

	@Test
	public void denialForGoodOffersSettingsOrQuit() {
		String message = "存储权限已被禁止且不再询问，请到设置中为游戏开启存储权限，或退出游戏。";
		// Without a rationale set, a denial counts as final and gets the settings-or-quit dialog.
		PermissionActivity gate = askAndAnswer(D, D);
		GameRun.assertDialog("存储权限已被禁止", message, "去设置", "退出").getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		GameRun.idle();
		Intent settings = shadowOf(gate).getNextStartedActivity();
		// Other intents can be recorded first, so the loop reads on until the app-details settings
		// intent.
		while (!"android.settings.APPLICATION_DETAILS_SETTINGS".equals(settings.getAction())) {
			settings = shadowOf(gate).getNextStartedActivity();
		}
		// The settings page is opened for this app's own package, and the gate then finishes.
		assertEquals("package:com.lanrinex.tdzmclient.vv", settings.getDataString());
		assertTrue(gate.isFinishing());

		PermissionActivity quit = askAndAnswer(D, D);
		GameRun.assertDialog("存储权限已被禁止", message, "去设置", "退出").getButton(DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		GameRun.idle();
		// Quitting finishes the gate without starting anything.
		assertNull(started(quit));
		assertTrue(quit.isFinishing());
	}
}
