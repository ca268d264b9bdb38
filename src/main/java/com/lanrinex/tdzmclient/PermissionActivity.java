/*
 * Gates entry to MainActivity on the two external-storage permissions. onCreate calls
 * handlePermissions, which goes straight to MainActivity below Android 6.0 or when both
 * permissions are already granted. Otherwise it shows an explanation dialog whose OK button
 * triggers the runtime request. onRequestPermissionsResult then forwards to MainActivity, repeats
 * the explain-and-request cycle, or offers the app settings page and a quit button. The texts for
 * all three dialogs are loaded once into mTip before any dialog can appear.
 */
package com.lanrinex.tdzmclient;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.lanrinex.tdzmclient.sp.unitls.PermissionUtil;
import com.lanrinex.tdzmclient.sp.unitls.RequiredPermissionTip;
import com.lanrinex.tdzmclient.vv.R;

import java.util.LinkedList;

public class PermissionActivity extends Activity{
	
	/**
	 * Request code that tags the runtime request, so onRequestPermissionsResult ignores results
	 * belonging to other requests.
	 */
	private static final int JM_REQUIRED_PERMISSION_CODE = 666;
	
	private Activity mActivity;
	
	/**
	 * Permissions to request and recheck; filled in handlePermissions and reused by
	 * requestPermissions and by the result callback.
	 */
	private LinkedList<String> mPermissionList;
	
	private RequiredPermissionTip mTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		handlePermissions();
	}
	
	private void handlePermissions(){
		// 6.0以下直接进入游戏
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			goMainActivity();
			return;
		}
		
		// Must run before any dialog below, because every dialog reads its title, message and
		// button texts from mTip.
		initPermissionTip();
		
		// 需要的权限列表
		mPermissionList = new LinkedList<>();
		mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		
		if(PermissionUtil.checkPermissionAllGranted(mActivity,mPermissionList)){
			goMainActivity();
		}else{
			// 说明该权限的用途
			AlertHandler.showAlertDialog(mActivity, mTip.mTitle1, mTip.mMsg1, mTip.mOkBtnStr, null, 
					new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermissions();
				}
			}, null);
		}
	}
	
	// 请求系统权限
	private void requestPermissions(){
		// Copies the list into an array of exactly its size, because the request API takes a
		// String[].
		String[] permissions = new String[mPermissionList.size()];
		mPermissionList.toArray(permissions);
		ActivityCompat.requestPermissions(mActivity, permissions, JM_REQUIRED_PERMISSION_CODE);
	}
	
	private void goMainActivity(){
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		// Finishing removes this activity from the back stack, so pressing back in MainActivity
		// does not return here.
		finish();
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(JM_REQUIRED_PERMISSION_CODE == requestCode){
			// An empty result array leaves the activity open with no dialog shown.
			if(grantResults.length < 1) return;
			
			boolean isAllGranted = true;
			for(int res : grantResults){
				if(PackageManager.PERMISSION_GRANTED != res){
					isAllGranted = false;
					break;
				}
			}
			if(isAllGranted){
				goMainActivity();
				return;
			}
			
			PermissionUtil.checkPermissionAllGranted(mActivity,mPermissionList);
			// 如果用户没有授权，那么应该说明意图，引导用户去设置里面授权。
			boolean tipToSetting = true;
			for(String p : mPermissionList){
				// false 的情况是不再提醒，只要有一个是false就需要引导用户去设置里面授权。
				if(!shouldShowRequestPermissionRationale(p)){
					tipToSetting = false;
					break;
				}
			}
			if(tipToSetting){
				// 第二次提示用户该权限的具体用途。
				AlertHandler.showAlertDialog(mActivity, mTip.mTitle2, mTip.mMsg2, mTip.mOkBtnStr, null, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(); // 申请权限
					}
				}, null);
			}else{
				// Both buttons finish this activity; the settings button first opens this app's
				// details page in a new task that is kept out of history and recents.
				AlertHandler.showAlertDialog(mActivity, mTip.mTitle3, mTip.mMsg3, mTip.mSettingBtnStr, mTip.mQuitBtnStr,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setData(Uri.parse("package:" + PermissionActivity.this.getPackageName()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								PermissionActivity.this.startActivity(intent);
								mActivity.finish();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mActivity.finish();
							}
						});
			}
		}
	}
	
	/**
	 * Fills mTip with the three title and message pairs and the three button labels from string
	 * resources.
	 */
	private void initPermissionTip(){
		mTip = new RequiredPermissionTip();
		mTip.mTitle1 = getStringByID(R.string.jm_per_required_title1);
		mTip.mTitle2 = getStringByID(R.string.jm_per_required_title2);
		mTip.mTitle3 = getStringByID(R.string.jm_per_required_title3);
		mTip.mMsg1 = getStringByID(R.string.jm_per_required_msg1);
		mTip.mMsg2 = getStringByID(R.string.jm_per_required_msg2);
		mTip.mMsg3 = getStringByID(R.string.jm_per_required_msg3);
		mTip.mOkBtnStr = getStringByID(R.string.jm_per_required_ok_btn_str);
		mTip.mSettingBtnStr = getStringByID(R.string.jm_per_required_setting_btn_str);
		mTip.mQuitBtnStr = getStringByID(R.string.jm_per_required_quit_btn_str);
	}
	
	private String getStringByID(int id){
		return getResources().getString(id);
	}
}
