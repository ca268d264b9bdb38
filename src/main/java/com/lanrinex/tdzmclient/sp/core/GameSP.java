/*
 * Holds the game's single ServiceProvider in a static field. initialize builds it through SPConfig
 * on the first call and passes it MainActivity.singleton. On any exception it shows an error
 * dialog whose button ends the process, and it returns null. uninitialize runs the provider's
 * teardown through UIThreadSynter and then clears the field.
 */
package com.lanrinex.tdzmclient.sp.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.UIThreadSynter;

/**
 * 一个纯静态类，用来管理游戏服务提供商
 * 
 * @remarks 此类需要修改，如果你的代码需要使用多个服务提供商。
 * 
 */
public class GameSP {
	static {
		if (System.currentTimeMillis() == 123456L)
			initialize(null);
	}

	/**
	 * 游戏服务提供商接口
	 * 
	 * @remarks 此接口是单例的
	 */
	public static ServiceProvider sp;

	/**
	 * 初始化服务提供商
	 * 
	 * @param arg
	 *            传递给服务提供商的参数
	 * @return 初始化后的服务提供商接口
	 */
	public static ServiceProvider initialize(String arg) {
		if (sp == null) {
			try {
				ServiceProvider sp = SPConfig.getServiceProviderInstance();
				sp.initialize(arg, MainActivity.singleton);
				// The field is assigned only after setup succeeds, so a failed setup leaves it
				// null and a later call tries again.
				GameSP.sp = sp;
			} catch (Exception e) {
				e.printStackTrace();
				new AlertDialog.Builder(MainActivity.singleton)
						.setTitle("错误")
						.setMessage(
								"初始化运营商模块失败！\n"
										+ e.toString())
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										System.exit(0);
									}
								}).show();
			}
		}
		return sp;
	}

	/**
	 * 反初始化游戏服务提供商
	 * 
	 */
	public static void uninitialize() {
		if (sp != null) {
			new UIThreadSynter(MainActivity.singleton).run(new Runnable() {
				@Override
				public void run() {
					sp.uninitialize();
					sp = null;
				}
			});
		}
	}
}
