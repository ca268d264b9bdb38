/*
 * Checks MainActivity's start and Back handling, and its handler lists. Some tests build the
 * activity themselves after GameRun.device and freshStatics, so they can look at the state before
 * the posted init steps run. Others use GameRun.startGame, which idles the main looper until those
 * steps have run. Back is checked at each stage: while init runs, with the edit overlay open, with
 * the vivo provider's handler and without it.
 */
package com.lanrinex.tdzmclient;

import static com.lanrinex.engine.ShadowSG2DNative.callsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanrinex.engine.ShadowMainActivity;
import com.lanrinex.sg2d.android.GLESView;
import com.lanrinex.tdzmclient.sp.MVV.MVVServiceProvider;
import com.lanrinex.tdzmclient.sp.MVV.ViVoApplication;
import com.lanrinex.tdzmclient.sp.core.GameSP;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Test
	public void gameStartGivesTheEngineItsParamsAndRunsTheInitSteps() {
		GameRun.device(0x20000);
		GameRun.freshStatics();
		// onCreate alone, so that its posted init steps wait for the looper
		MainActivity game = Robolectric.buildActivity(MainActivity.class).get();
		// Only onCreate runs, and the looper is not idled, so the init steps it posts stay queued
		// until GameRun.idle below.
		game.onCreate(null);
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("readOnlyDisk", "./assets/common.sfd");
		params.put("language", "zh-CN");
		params.put("resourceURL", "http://updates.example/game/res/");
		params.put("resourceBackupURL", "http://updates.example/game/res_backup/");
		params.put("serverListFile", "serverlist_vv.xml");
		params.put("spid", "vv");
		params.put("rechargeid", "vv");
		params.put("spLogo", "logo_vv");
		params.put("verName", "1.0.0");
		// ShadowMainActivity captured the parameters the activity handed the engine, compared here
		// key by key.
		assertEquals(params, ShadowMainActivity.params);
		// The language parameter "zh-CN" and this zh_CN value are both checked, so each start must
		// produce both.
		assertEquals(MainActivity.GidType.zh_CN, game.m_GidType);

		// Back is swallowed until the init steps are done
		game.onBackPressed();
		assertFalse(game.isFinishing());
		// Before the init steps run there is no GLES view and no applicationInitialize call.
		assertNull(game.getGLESView());
		assertTrue(callsOf("applicationInitialize").isEmpty());

		GameRun.idle();
		assertEquals(Arrays.asList("applicationInitialize com.lanrinex.tdzmclient.vv"),
				Arrays.asList(callsOf("applicationInitialize").get(0).replaceAll(" \\d+$", "")));
		// After init the GLES view is the first child of the activity's content frame.
		assertSame(game.getGLESView(), ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void deviceWithoutGles2GetsTheInitAppDialog() {
		// A reported GLES version below 0x20000 makes the init steps report the OpenGL error in a
		// dialog and create no view.
		GameRun.device(0x10000);
		GameRun.freshStatics();
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		GameRun.idle();
		GameRun.assertDialog("InitApp", "OpenGL 2.0 unsupport!", "确定", null);
		assertNull(game.getGLESView());
	}

	@Test
	public void engineInitStartsTheVivoProviderWithItsBackHandler() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ViVoApplication);
		assertSame(RuntimeEnvironment.getApplication(), VivoUnionSDK.context);
		assertEquals("YOUR_VIVO_APP_ID", VivoUnionSDK.appId);
		// The application sets the SDK's context and app id, as the first asserts show. Clearing
		// the callback means that if it is non-null below, it was set by this start.
		VivoUnionSDK.accountCallback = null;

		MainActivity game = GameRun.startGame().get();
		assertTrue(GameSP.sp instanceof MVVServiceProvider);
		assertEquals("vv", GameSP.sp.getSPID());
		// The provider keeps the activity that started it.
		assertSame(game, GameSP.sp.getActivity());
		assertTrue(VivoUnionSDK.accountCallback != null);

		// Back goes to the provider's handler: the SDK's exit dialog, whose cancel keeps the game
		game.onBackPressed();
		GameRun.assertDialog("退出游戏", "是否退出游戏？", "确定", "取消");
		// Cancel closes the SDK's exit dialog, and the game stays open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GameRun.idle();
		assertFalse(game.isFinishing());
	}

	@Test
	public void backClosesTheEditOverlayFirst() {
		GameRun.installed().applicationInfo.metaData.putString("useAndroidEdit", "true");
		MainActivity game = GameRun.startGame().get();
		game.getGLESView().showKeyboard(true, 0, 0, 100, 40, "", false, 0, 0);
		GameRun.idle();
		EditText edit = GameRun.find(game.getWindow().getDecorView(), EditText.class);

		// With the Android edit overlay open, Back only removes the overlay: no quit dialog and no
		// custom exit call.
		game.onBackPressed();
		GameRun.idle();
		assertNull(edit.getParent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(callsOf("applicationDoCustomExit").isEmpty());
	}

	@Test
	public void backWithoutProviderHandlerAsksToQuitInTheGameLanguage() {
		GameRun.device(0x20000);
		GameRun.freshStatics();
		// a provider made before this activity registers no Back handler on it
		GameSP.sp = new MVVServiceProvider();
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		GameRun.idle();

		game.onBackPressed();
		// The activity first tells the engine with applicationDoCustomExit, then shows its own
		// quit dialog.
		assertEquals(Arrays.asList("applicationDoCustomExit null"), callsOf("applicationDoCustomExit"));
		GameRun.assertDialog("退出", "确定要退出游戏吗？", "确定", "取消");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameRun.idle();
		// Confirming the quit dialog finishes the activity.
		assertTrue(game.isFinishing());
	}

	@Test
	public void registeredHandlersRunAtTheirEvents() {
		ActivityController<MainActivity> controller = GameRun.startGame();
		MainActivity game = controller.get();
		final List<String> seen = new ArrayList<String>();
		game.registerStartHandler(() -> seen.add("start"));
		game.registerRestartHandler(() -> seen.add("restart"));
		game.registerResumeHandler(() -> {
			throw new IllegalStateException("a failing handler");
		});
		game.registerResumeHandler(() -> seen.add("resume"));
		game.registerPauseHandler(() -> seen.add("pause"));
		game.registerStopHandler(() -> seen.add("stop"));
		game.registerPreActivityResultHandler((request, result, data) -> seen.add("pre-result " + request));
		game.registerActivityResultHandler((request, result, data) -> seen.add("result " + request));
		game.registerPreNewIntentHandler(intent -> seen.add("pre-intent"));
		game.registerNewIntentHandler(intent -> seen.add("intent"));
		game.registerWindowFocusChanged(focus -> seen.add("focus " + focus));
		game.registerConfigurationChanged(config -> seen.add("config"));
		game.registerSaveInstanceStateHandler(state -> seen.add("save"));

		// restart is expected to run the restart handler, then start, then resume.
		controller.pause().stop().restart().resume();
		game.onActivityResult(7, Activity.RESULT_OK, null);
		controller.newIntent(new Intent());
		game.onWindowFocusChanged(false);
		game.onConfigurationChanged(new Configuration());
		controller.saveInstanceState(new Bundle());
		// The pre handlers run before their plain counterparts, both for activity results and for
		// new intents.
		assertEquals(Arrays.asList("pause", "stop", "restart", "start", "resume", "pre-result 7", "result 7",
				"pre-intent", "intent", "focus false", "config", "save"), seen);
	}
}
