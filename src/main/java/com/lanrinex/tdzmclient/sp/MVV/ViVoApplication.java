/*
 * Initializes the vivo union SDK once when the application process starts, before any activity
 * runs, so the provider's SDK calls find it ready. The other overrides only call through to
 * Application.
 */
package com.lanrinex.tdzmclient.sp.MVV;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.vivo.unionsdk.open.VivoUnionSDK;

public class ViVoApplication extends Application {
	@Override
    public void onCreate() {
        super.onCreate();
        //初始化sdk
        VivoUnionSDK.initSdk(this, "YOUR_VIVO_APP_ID", false);
        Log.d("gdjh", "初始化成功");
    }


	
	 @Override
	    protected void attachBaseContext(Context base) {
	        super.attachBaseContext(base);
	    }

	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }

	    @Override
	    public void onTerminate() {
	        super.onTerminate();
	    }

}
