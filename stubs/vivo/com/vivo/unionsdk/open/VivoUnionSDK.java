/*
 * Stand-in for vivo's union SDK, which is not served to this build: only the members this
 * game calls, written from those calls. It keeps what it is given where runs and tests can read it.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.UUID;

public class VivoUnionSDK {
	/** What payV2 answers: a failure code, never paid. */
	public static final int PAY_RESULT_UNPAID = -1;

	public static Context context;
	public static String appId;
	public static boolean debug;
	public static VivoAccountCallback accountCallback;
	public static int logins;
	public static VivoPayInfo lastPayInfo;
	public static VivoRoleInfo lastRoleInfo;
	public static VivoConstants.JumpType lastJump;

	public static void initSdk(Context context, String appId, boolean debug) {
		VivoUnionSDK.context = context;
		VivoUnionSDK.appId = appId;
		VivoUnionSDK.debug = debug;
	}

	public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
		accountCallback = callback;
	}

	/** Logs in at once as a new account: a new openid and auth token each time. */
	public static void login(Activity activity) {
		logins++;
		String openid = UUID.randomUUID().toString().replace("-", "");
		accountCallback.onVivoAccountLogin(openid, "vivo" + openid.substring(0, 6),
				UUID.randomUUID().toString());
	}

	public static void exit(Activity activity, final VivoExitCallback callback) {
		new AlertDialog.Builder(activity).setTitle("退出游戏").setMessage("是否退出游戏？")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onExitConfirm();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onExitCancel();
					}
				}).show();
	}

	public static void payV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback) {
		lastPayInfo = payInfo;
		callback.onVivoPayResult(PAY_RESULT_UNPAID, new OrderResultInfo(payInfo.cpOrderNo));
	}

	public static void reportRoleInfo(VivoRoleInfo roleInfo) {
		lastRoleInfo = roleInfo;
	}

	public static void jumpTo(VivoConstants.JumpType type) {
		lastJump = type;
	}
}
