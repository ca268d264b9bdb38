/*
 * Chooses the game's concrete provider; each call returns a new MVVServiceProvider.
 */
package com.lanrinex.tdzmclient.sp.core;

import com.lanrinex.tdzmclient.sp.MVV.MVVServiceProvider;

public class SPConfig {

	/**
	 * 返回游戏使用的服务提供商
	 * 
	 * @return
	 */
	public static ServiceProvider getServiceProviderInstance() {
		ServiceProvider sp;
		sp = new MVVServiceProvider();

		return sp;
	}

}
