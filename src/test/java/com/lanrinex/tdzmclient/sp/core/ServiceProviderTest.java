package com.lanrinex.tdzmclient.sp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.lanrinex.engine.ShadowServiceProvider;
import com.lanrinex.tdzmclient.GameRun;
import com.lanrinex.tdzmclient.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceProviderTest {
	/** A provider that notes which of its methods the engine's messages reach, with what. */
	static class Recorder extends ServiceProvider {
		final List<String> calls = new ArrayList<String>();

		@Override public void login() { calls.add("login"); }
		@Override public void logout() { calls.add("logout"); }
		@Override public void showUserCenter() { calls.add("userCenter"); }
		@Override public void showGameBBS() { calls.add("bbs"); }

		@Override
		public void recharge(int serverId, int charId, String roleName, String productId) {
			calls.add("recharge " + serverId + " " + charId + " " + roleName + " " + productId + " "
					+ rechargeType + " " + serverName + " " + sAccount);
		}

		@Override
		public void userEnterGame(int charId, String account, String ticket, int serverId) {
			calls.add("enter " + charId + " " + account + " " + ticket + " " + serverId);
		}

		@Override
		public void userEnterGameWithAccount(int charId, String account, String ticket, int serverId,
				String oem) {
			calls.add("enterWithAccount " + charId + " " + account + " " + ticket + " " + serverId + " " + oem);
		}

		@Override
		public void charLevelUp(String serverId, String realmId, int newLevel) {
			calls.add("levelUp " + serverId + " " + realmId + " " + newLevel);
		}

		@Override
		public void sendKakaoMsg(String msg, int clientType) {
			calls.add("kakao " + msg + " " + clientType);
		}
	}

	@Test
	public void engineMessagesReachTheGamesProvider() {
		MainActivity game = GameRun.startGame().get();
		ServiceProvider sp = GameSP.sp;

		sp.handleGameMessage(ServiceProvider.CM_INIT_GID_TYPE, "3");
		GameRun.idle();
		assertEquals(MainActivity.GidType.ko_KR, game.m_GidType);

		sp.setupCustomExit();
		GameRun.idle();
		assertEquals(Arrays.asList(ServiceProvider.JM_SET_CUSTOM_EXIT + " true"), ShadowServiceProvider.messages);

		sp.showMessage_Tip("提示");
		sp.showMessage_Box("标题", "内容");
		assertEquals("提示", ShadowToast.getTextOfLatestToast());
		GameRun.assertDialog("标题", "内容", "OK", null);
	}

	@Test
	public void messageFieldsAreParsedInOrder() {
		MainActivity game = GameRun.startGame().get();
		Recorder sp = new Recorder();
		sp.initialize("vv", game);
		sp.handleGameMessage(ServiceProvider.CM_LOGIN, "");
		sp.handleGameMessage(ServiceProvider.CM_USER_ENTER_GAME, "7/acc/tk/3001");
		sp.handleGameMessage(ServiceProvider.CM_USER_ENTER_GAME, "7/acc/tk/3001/oem");
		sp.handleGameMessage(ServiceProvider.CM_RECHARGE, "3001/7/勇士/p1/2/s1/acc");
		sp.handleGameMessage(ServiceProvider.CM_CHAR_LEVEL_UP, "3001/9/21");
		sp.handleGameMessage(ServiceProvider.CM_SEND_KAKAO_MSG, "1/2 or 3/4");
		sp.handleGameMessage(9999, "ignored");
		GameRun.idle();
		assertEquals(Arrays.asList("login", "enter 7 acc tk 3001", "enter 7 acc tk 3001",
				"enterWithAccount 7 acc tk 3001 oem", "recharge 3001 7 勇士 p1 2 s1 acc", "levelUp 3001 9 21",
				"kakao 1/2 or 3 4"),
				sp.calls);
	}

	@Test
	public void rechargeDialogsFollowTheGameLanguage() {
		MainActivity game = GameRun.startGame().get();
		ServiceProvider.onRechargeSuccess("100");
		GameRun.assertDialog("元宝充值完毕", "您购买的100元宝正常放到您的账号了", "确定", null);
		game.m_GidType = MainActivity.GidType.zh_TW;
		ServiceProvider.onRechargeFail("網路");
		GameRun.assertDialog("元寶充值失敗", "由於網路原因, 取消儲值了, 如要重新購買時,請點擊儲值按鈕", "確定", null);
		game.m_GidType = MainActivity.GidType.en_AS;
		ServiceProvider.onRechargeSuccess("100");
		GameRun.assertDialog("recharge success", "you got100gold", "confirm", null);
	}

	@Test
	public void orderIdsAre32HexDigitsAndACyclingSuffix() {
		ServiceProvider sp = new Recorder();
		int last = sp.genUUID().charAt(32) - '0';
		for (int i = 0; i < 12; i++) {
			String id = sp.genUUID();
			assertTrue(id, id.matches("[0-9a-f]{32}[0-9]"));
			assertEquals((last + 1) % 10, id.charAt(32) - '0');
			last = id.charAt(32) - '0';
		}
	}
}
