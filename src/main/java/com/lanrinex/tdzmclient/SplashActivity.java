/*
 * Shows a privacy dialog on first launch and then starts PermissionActivity, not MainActivity.
 * Once the user agrees, a flag is stored through CacheUtil, and later launches skip the dialog.
 */
package com.lanrinex.tdzmclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrinex.tdzmclient.sp.CacheUtil;
import com.lanrinex.tdzmclient.sp.ManifestUtil;
import com.lanrinex.tdzmclient.sp.PrivacyDialog;

public class SplashActivity extends Activity{
	private Activity mActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		boolean flag = CacheUtil.getShowPrivacyFlag(mActivity);
		if(!flag){
			PrivacyDialog.show(this, ManifestUtil.getString(this, "nano_privacy_url", ""), new PrivacyDialog.OnAgreeListener() {
				@Override
				public void onAgree() {
					// The flag is saved before leaving, so agreement is not asked for again.
					CacheUtil.setShowPrivacyFlag(mActivity);
					goMainActivity();
				}
			});
		}else{
			goMainActivity();
		}
	}

	private void goMainActivity(){
		Intent intent = new Intent(this,PermissionActivity.class);
		startActivity(intent);
		finish();
	}

	private static final int JM_REQUIRED_PERMISSION_CODE = 666;

}
