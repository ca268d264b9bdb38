package com.lanrinex.tdzmclient.sp.MVV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanrinex.engine.ShadowServiceProvider;
import com.lanrinex.server.GameServers;
import com.lanrinex.tdzmclient.GameRun;
import com.lanrinex.tdzmclient.sp.core.GameSP;
import com.lanrinex.tdzmclient.sp.core.ServiceProvider;
import com.vivo.unionsdk.open.VivoConstants;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MVVServiceProviderTest {
	private ServiceProvider sp;
	private final List<String> toEngine = ShadowServiceProvider.messages;

	@Before
	public void startGameWithServers() throws Exception {
		GameServers.start();
		GameRun.startGame();
		sp = GameSP.sp;
	}

	/** Logs in through the SDK and the account server; answers the uid the engine got. */
	private String login() {
		int sent = toEngine.size();
		sp.handleGameMessage(ServiceProvider.CM_LOGIN, "");
		GameRun.until(() -> toEngine.size() > sent);
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		String last = toEngine.get(toEngine.size() - 1);
		assertTrue(last, last.matches(ServiceProvider.JM_LOGIN + " vv[0-9a-f]+"));
		return last.substring(5);
	}

	@Test
	public void loginIsValidatedByTheAccountServer() {
		int sdkLogins = VivoUnionSDK.logins;
		String uid = login();
		assertEquals(sdkLogins + 1, VivoUnionSDK.logins);

		// logged in already: the engine hears it again, without the SDK
		sp.handleGameMessage(ServiceProvider.CM_LOGIN, "");
		GameRun.idle();
		assertEquals(sdkLogins + 1, VivoUnionSDK.logins);
		assertEquals(ServiceProvider.JM_LOGIN + " " + uid, toEngine.get(1));

		// after the SDK's logout, login goes through the SDK again, as another account
		VivoUnionSDK.accountCallback.onVivoAccountLogout(0);
		assertEquals(ServiceProvider.JM_LOGOUT + " null", toEngine.get(2));
		assertNotEquals(uid, login());
		assertEquals(sdkLogins + 2, VivoUnionSDK.logins);
		sp.handleGameMessage(ServiceProvider.CM_LOGOUT, "");
		GameRun.idle();
		assertEquals(ServiceProvider.JM_LOGOUT + " null", toEngine.get(4));

		// a token the account server refuses (ret 0)
		VivoUnionSDK.accountCallback.onVivoAccountLogin("openid", "name", "");
		GameRun.until(() -> "登录失败，错误码：0".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, toEngine.size());
	}

	@Test
	public void rechargeGetsItsOrderFromThePayServer() {
		sp.handleGameMessage(ServiceProvider.CM_RECHARGE, "12/500/勇士/p1/1/s1/acc");
		GameRun.idle();
		assertEquals("请先登录帐号", ShadowToast.getTextOfLatestToast());

		String uid = login();
		VivoUnionSDK.lastPayInfo = null;
		sp.handleGameMessage(ServiceProvider.CM_RECHARGE, "12/500/勇士/p1/1/s1/acc");
		GameRun.until(() -> VivoUnionSDK.lastPayInfo != null);
		VivoPayInfo order = VivoUnionSDK.lastPayInfo;
		assertTrue(order.cpOrderNo, order.cpOrderNo.matches("[0-9a-f]{32}[0-9]"));
		assertEquals("1000", order.orderAmount); // gold 10 on a server id under 255
		assertEquals("12/勇士/" + uid, order.extInfo);
		assertEquals(uid, order.extUid);
		assertEquals("YOUR_VIVO_APP_ID", order.appId);
		assertTrue(order.vivoSignature.matches("[0-9a-f]{32}"));

		// server 300 keeps the engine's amount; the pay server refuses an amount of 0
		sp.handleGameMessage(ServiceProvider.CM_RECHARGE, "300/0/勇士/p1/1/s1/acc");
		GameRun.until(() -> "获取支付订单失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void roleInfoAndForumGoToTheSdk() {
		sp.handleGameMessage(ServiceProvider.CM_USER_CREATE_CHAR, "3005/勇士/role9/1");
		GameRun.idle();
		VivoRoleInfo role = VivoUnionSDK.lastRoleInfo;
		assertEquals("role9 1 勇士 3005 格斗5区", role.roleId + " " + role.roleLevel + " " + role.roleName + " "
				+ role.serviceAreaId + " " + role.serviceAreaName);

		sp.handleGameMessage(ServiceProvider.CM_USER_ENTER_GAME, "3000/勇士/role9/20");
		GameRun.idle();
		role = VivoUnionSDK.lastRoleInfo;
		assertEquals("20 3000 格斗体验区", role.roleLevel + " " + role.serviceAreaId + " " + role.serviceAreaName);

		sp.handleGameMessage(ServiceProvider.CM_CHAR_LEVEL_UP, "role9/勇士/21");
		GameRun.idle();
		role = VivoUnionSDK.lastRoleInfo;
		assertEquals("role9 21 3000", role.roleId + " " + role.roleLevel + " " + role.serviceAreaId);

		VivoUnionSDK.lastJump = null;
		sp.handleGameMessage(ServiceProvider.CM_ENTER_GAME_BBS, "");
		GameRun.idle();
		assertEquals(VivoConstants.JumpType.FORUM, VivoUnionSDK.lastJump);
	}
}
