/*
 * Connects the vivo union SDK to the game's ServiceProvider contract. Login goes through the SDK,
 * and its auth token is checked by a game server on a background thread; only then is the user id
 * stored and JM_LOGIN sent to the game. Recharge stores the order in fields and starts a thread
 * that fetches a signed order from the server, then opens SDK payment on the UI thread. mUserId is
 * the shared login state: empty means logged out, and login, sendLogin and recharge branch on it.
 * initialize must run first, because it sets the context, the back-press exit handler and the
 * account callback.
 */
package com.lanrinex.tdzmclient.sp.MVV;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.sp.core.ServiceProvider;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoConstants;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VV登陆接入sdk
 * 
 */
public class MVVServiceProvider extends ServiceProvider {
	public static final String TAG = "vivo";
	/**
	 * Passed as the app id in every VivoPayInfo built by validatePayOrder.
	 */
	private static final String APPID = "YOUR_VIVO_APP_ID";// 调用vivo支付分配的APPID
	/**
	 * An empty string means not logged in. It is set from the server's uid after validation and
	 * cleared on logout or on the SDK logout callback.
	 */
	private String mUserId = ""; // 服务器用户ID
	/**
	 * LoginThread queries this with the SDK auth token as sid, and the JSON reply must contain ret
	 * and uid.
	 */
	public static final String UCID_URL = "http://api.game.example/pay/VV4.5.0.1/user.php";
	/**
	 * validatePayOrder queries this with the order id, gold and extInfo, and the reply must
	 * contain every field read into VivoPayInfo.
	 */
	public static final String PAY_SIGNATURE_URL = "http://api.game.example/pay/VV4.5.0.1/pay_helper.php";
	private Activity mContext = null;

	/**
	 * recharge writes these order fields and PayThread reads them, because the thread's run takes
	 * no arguments.
	 */
	private String mCharName;
	private String mExtInfo;
	private int mGoldCount;
	private int mRServerId;
	/**
	 * userCreateChar and userEnterGame set these, and sendRoleInfo reads them, so charLevelUp
	 * reports whatever they last held.
	 */
	private String mCharId = ""; // 游戏角色ID
	private int mServerId = 0; // 游戏服务器ID
	/**
	 * Lets the anonymous account callback pass this provider to sendGameMessage.
	 */
	ServiceProvider serviceProvider;
	private VivoAccountCallback mVivoAccountCallback;

	public static final String KEY_LOGIN_RESULT = "LoginResult";
	public static final String KEY_SWITCH_ACCOUNT = "switchAccount";
	public static final String KEY_OPENID = "openid";
	public static final String KEY_AUTHTOKEN = "authtoken";
	public static final String KEY_NAME = "name";

	public MVVServiceProvider() {
	}

	@Override
	public void initialize(String arg, Activity context) {
		super.initialize(arg, context);
		mContext = context;
		serviceProvider = this;
		// Back presses open the SDK exit prompt, and confirming finishes the activity and ends the
		// process.
		MainActivity.singleton.registerOnBackPressedHandler(new Runnable() {
			@Override
			public void run() {
				// 返回键时调用 SDK 的 exit 接口
				Log.e("tag", "退出游戏调用");

				VivoUnionSDK.exit(mActivity, new VivoExitCallback() {

					@Override
					public void onExitCancel() {

					}

					@Override
					public void onExitConfirm() {
						mActivity.finish();
						System.exit(0);
					}
				});
			}
		});
		// 登录结果经服务器校验后再通知游戏
		mVivoAccountCallback = new VivoAccountCallback() {

			@Override
			public void onVivoAccountLoginCancel() {
				// 取消登录，不做处理。

			}

			// The game is not told of the login here; only the auth token is used, and it is sent
			// for server validation.
			@Override
			public void onVivoAccountLogin(String openid, String openname,
					String authtoken) {
				Log.d(TAG, "validate login");
				validateLogin(authtoken);
			}

			@Override
			public void onVivoAccountLogout(int paramInt) {
				// 通知游戏恢复到未登录状态，下次登录重新调用 SDK
				mUserId = "";
				sendGameMessage(serviceProvider, JM_LOGOUT, null);
			}
		};
		VivoUnionSDK.registerAccountCallback(context, mVivoAccountCallback);

		MainActivity.singleton.registerDestroyHandler(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void login() {
		// With a validated id already stored, the SDK is skipped and the id is simply resent to
		// the game.
		if (mUserId.isEmpty()) {
			try {
				VivoUnionSDK.login(mContext);
				Log.d("gdjh", "调用了登陆");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			sendLogin();
		}
	}

	@Override
	public void logout() {
		mUserId = "";
		sendGameMessage(this, JM_LOGOUT, null);
	}

	/**
	 * Runs the blocking HTTP check off the UI thread and reads mSessionId, so validateLogin sets
	 * that field before starting it.
	 */
	public class LoginThread extends Thread {

		@Override
		public void run() {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(UCID_URL + "?sid=" + mSessionId);
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(response.getEntity());
					Log.d(TAG, "validate login ret : " + result);
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject jo = new JSONObject(result);
							final String ret = jo.getString("ret");
							final String userId = jo.getString("uid");
							// A ret of 1 means success, and any other number is shown as the error
							// code. A non-numeric ret throws NumberFormatException, which only the
							// outer catch logs.
							final int statusCode = Integer.parseInt(ret);
							if (statusCode == 1) {
								// The id is stored and the game notified on the UI thread, where
								// the toast must also be shown.
								mContext.runOnUiThread(new Runnable() {
									public void run() {
										Log.d(TAG, "login with : " + userId);
										mUserId = userId;
										sendLogin();

										Toast.makeText(mActivity,
												"登录成功！", Toast.LENGTH_SHORT)
												.show();
									}
								});
							} else {
								final String msg = "登录失败，错误码：" + ret;
								mContext.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(mActivity, msg,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This is reached after either catch as well, so the connection is released whether
			// the check succeeded or not.
			request.abort();
		}

	}

	/**
	 * Sends nothing while no id is stored, so the game never receives a login with an empty id.
	 */
	private void sendLogin() {
		if (!mUserId.isEmpty()) {
			sendGameMessage(this, JM_LOGIN, mUserId);
		}
	}

	String mSessionId = "";

	private void validateLogin(String unionSession) {
		mSessionId = unionSession;
		new LoginThread().start();
	}

	public class PayThread extends Thread {

		@Override
		public void run() {

			validatePayOrder(mGoldCount, mRServerId, mCharName, mExtInfo);
		}
	}

	@Override
	public void recharge(int serverId, int goldCount, String role,
			String roleLevel) {
		// Recharge is refused before login, since the user id is part of extInfo and the payment's
		// extUid.
		if (mUserId.isEmpty()) {
			Toast.makeText(mActivity, "请先登录帐号", Toast.LENGTH_SHORT).show();
			return;
		}

		int amount = goldCount;
		// 服务器ID小于255时按固定金额充值
		if (serverId < 255) {
			amount = 10;
		}
		String tExtInfo = "";
		// extInfo is serverId/role/userId, for example 3001/Bob/u42. The role is URL-encoded so
		// that slashes or non-ASCII characters cannot break the segments. If UTF-8 is unavailable,
		// the role segment is left empty.
		try {
			tExtInfo = String.valueOf(serverId) + "/"
					+ URLEncoder.encode(role, "UTF-8") + "/" + mUserId;
		} catch (UnsupportedEncodingException e) {
			tExtInfo = String.valueOf(serverId) + "/" + "/" + mUserId;
		}
		mCharName = role;
		mExtInfo = tExtInfo;
		mGoldCount = amount;
		mRServerId = serverId;

		// The network request blocks, so it runs on its own thread; the fields set above carry its
		// inputs.
		new PayThread().start();
	}

	VivoPayInfo vivoPayInfo;

	/**
	 * Runs on PayThread. It fetches the server-signed order, then starts the SDK payment on the UI
	 * thread. A non-200 reply or bad JSON shows a toast, and other exceptions are only logged.
	 */
	public void validatePayOrder(final int amount, int serverId,
			String roleName, String extInfo) {
		// 生成唯一的orderId，由游戏CP自己生成

		String orderId = genUUID();

		// 从服务器获取支付所需的信息
		DefaultHttpClient client = new DefaultHttpClient();
		// The order id, gold amount and extInfo reach the server only as query parameters.
		HttpGet request = new HttpGet(PAY_SIGNATURE_URL + "?oid=" + orderId
				+ "&gold=" + String.valueOf(amount) + "&extInfo=" + extInfo);
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());
				Log.d(TAG, "validate pay ret : " + result);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jo = new JSONObject(result);
						String cpOrderNumber = jo.getString("cpOrderNumber");
						String orderAmount = jo.getString("orderAmount");
						String vivoSignature = jo.getString("signature");
						String notifyUrl = jo.getString("notifyUrl");
						String productName = jo.getString("productName");
						String productDesc = jo.getString("productDesc");
						String payExtInfo = jo.getString("extInfo");
						// The order number, amount, signature and notify URL come from the server
						// reply, not from the client, and mUserId is attached as extUid.
						vivoPayInfo = new VivoPayInfo.Builder()
								.setAppId(APPID)
								.setCpOrderNo(cpOrderNumber)
								.setOrderAmount(orderAmount)
								.setProductDesc(productDesc)
								.setProductName(productName)
								.setNotifyUrl(notifyUrl).setExtInfo(payExtInfo)
								.setVivoSignature(vivoSignature)
								.setExtUid(mUserId).build();
						mContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The SDK payment UI must be started on the UI thread, and its
								// result callback takes no action.
								VivoUnionSDK.payV2(mContext, vivoPayInfo,
										new VivoPayCallback() {

											@Override
											public void onVivoPayResult(
													int resultCode,
													OrderResultInfo orderResult) {

											}
										});
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
						mContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(mActivity, "获取支付订单失败",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} else {
				// A non-200 status shows the same failure toast as unparseable JSON.
				mContext.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mActivity, "获取支付订单失败",
								Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after any outcome, because neither catch rethrows.
		request.abort();
	}

	// 以下这两个方法需要游戏根据自己的情况做调整
	@Override
	public void userCreateChar(int serverId, String roleName, String roleId,
			int roleLevel) {
		// Stores the role id and server for later reports, including those sent by charLevelUp.
		mCharId = roleId;
		mServerId = serverId;
		sendRoleInfo(roleName, roleLevel);
	}

	@Override
	public void userEnterGame(int serverId, String roleName, String roleId,
			int roleLevel) {
		mCharId = roleId;
		mServerId = serverId;
		sendRoleInfo(roleName, roleLevel);
	}

	@Override
	public void charLevelUp(String roleId, String roleName, int roleLevel) {
		// Reuses the role id and server id stored by the last create or enter call.
		sendRoleInfo(roleName, roleLevel);
	}

	private void sendRoleInfo(String roleName, int roleLevel) {
		String serverName = "";
		// Example: mServerId 3005 gives zone name "格斗5区", while 3000 or below gives the trial-zone
		// name.
		if (mServerId > 3000) {
			serverName = "格斗" + String.valueOf(mServerId - 3000) + "区";
		} else {
			serverName = "格斗体验区";
		}

		// 将角色信息提交到vivo服务器
		VivoRoleInfo roleInfo = new VivoRoleInfo(mCharId,
				String.valueOf(roleLevel), roleName, String.valueOf(mServerId),
				serverName);
		// Reports the role id, level, name, server id and server name to the SDK.
		VivoUnionSDK.reportRoleInfo(roleInfo);
	}

	@Override
	public void showGameBBS() {
		// 进入VIVO游戏论坛页面
		VivoUnionSDK.jumpTo(VivoConstants.JumpType.FORUM);
	}

	@Override
	public void showUserCenter() {

	}

	@Override
	public void uninitialize() {
	}
}
