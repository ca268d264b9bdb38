package com.lanrinex.tdzmclient.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.MotionEvent;

import com.lanrinex.server.GameServers;
import com.lanrinex.tdzmclient.GameRun;
import com.lanrinex.tdzmclient.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final File apk = new File(Environment.getExternalStorageDirectory(),
			app.getPackageName() + "_1.0.1.apk");

	@Before
	public void offerANewerVersion() throws Exception {
		GameServers.start();
		GameServers.offeredVersion = "1.0.1";
	}

	@After
	public void offerTheAppsOwnVersion() {
		GameServers.offeredVersion = null;
	}

	private static boolean updating() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof VersionUpdate && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	private static AlertDialog awaitDialog(String message) {
		GameRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Starts the game, answers the new-version prompt and waits for the updater to end. */
	private MainActivity update(int answer) {
		MainActivity game = GameRun.startGame().get();
		AlertDialog prompt = awaitDialog("发现新版本，是否开始更新？");
		assertEquals("游戏更新", shadowOf(prompt).getTitle());
		prompt.getButton(answer).performClick();
		GameRun.until(() -> !updating());
		GameRun.idle(); // what the updater posted last
		return game;
	}

	private static void tap(VersionUpdateView overlay) {
		overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0));
	}

	@Test
	public void packageSignedLikeTheAppIsOfferedForInstall() {
		Signature[] signatures = {new Signature("0a0b0c0d")};
		GameRun.installed().signatures = signatures;
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = signatures;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

		MainActivity game = update(DialogInterface.BUTTON_POSITIVE);
		assertTrue(apk.length() > 0);
		tap(GameRun.find(game.getWindow().getDecorView(), VersionUpdateView.class));
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content://com.lanrinex.tdzmclient.vv.fileprovider/external/" + apk.getName(),
				install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("若自动安装不成功，请手动安装SD卡中" + apk.getName(), shadowOf(told).getMessage());
	}

	@Test
	public void packageFailingTheSignatureCheckIsDeleted() {
		MainActivity game = update(DialogInterface.BUTTON_POSITIVE);
		assertFalse(apk.exists());
		tap(GameRun.find(game.getWindow().getDecorView(), VersionUpdateView.class));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void laterDownloadsNothing() {
		MainActivity game = update(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(apk.exists());
		assertNull(GameRun.find(game.getWindow().getDecorView(), VersionUpdateView.class));
	}

	@Test
	public void versionZeroShowsTheServersText() {
		GameServers.offeredVersion = "0";
		GameServers.releaseDate = "服务器维护中，请稍后再试";
		try {
			GameRun.startGame();
			awaitDialog("服务器维护中，请稍后再试");
			GameRun.assertDialog("游戏更新", "服务器维护中，请稍后再试", "关闭", null);
		} finally {
			GameServers.releaseDate = "2026-12-01";
		}
	}
}
