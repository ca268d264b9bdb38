/*
 * Runs as a thread that asks a version server whether a newer build exists and, if the listener
 * agrees, installs a resource pack and then downloads the matching APK. run drives the flow.
 * checkNewVersion builds a query from the installed package name, version name and channel
 * metadata, then parses the JSON reply. installResource runs the pack install through
 * UIThreadSynter and reads back its result, which picks the tiny or the full package URL.
 * downloadNewPackage streams the APK to the SD card directory, reports progress to the listener
 * and keeps the file only if its signatures match the installed app. installAPK is a separate
 * static helper that hands a file to the system installer.
 */
package com.lanrinex.tdzmclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.RespackManager;
import com.lanrinex.tdzmclient.UIThreadSynter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdate extends Thread {

    private static final String TAG="VersionUpdate";
    private Activity mActivity=null;
    private VersionUpdateListener mListener=null;
    private RespackManager mRespackManager=null;
    private static final String VERSION_CHECK_URL="http://updates.example/game/version/android_ver.php";

    /**
     * Picks the language of the error dialog. It is set through setGidType and read only when the
     * server reports a version-check error.
     */
    public MainActivity.GidType m_GidType;

    /**
     * Mutable box that lets the anonymous Runnable in installResource pass a result back, since a
     * captured local must be effectively final.
     */
    public static class OverlapedBoolean{
        public boolean value=false;
    }

    public VersionUpdate(Activity activity,RespackManager respackMgr,VersionUpdateListener listener){
        mActivity=activity;
        mRespackManager=respackMgr;
        mListener=listener;
    }

    public void setGidType(MainActivity.GidType gid_type)
    {
        m_GidType=gid_type;
    }


    public void run(){
        AppVersionInfo newVersion=checkNewVersion();
        if(newVersion!=null){
            Log.d(TAG,"发现新版本："+newVersion.version);
            newVersion.trace();
            //通知版本，询问是否更新
            if(mListener!=null&&!mListener.onFoundNewVersion(newVersion.version,newVersion.releaseDate)){
                Log.d(TAG,"用户未启动更新");
            }
            else{
                Log.d(TAG,"开始安装资源包");
                // A successful resource-pack install means only the tiny package is needed. A
                // failed or skipped install falls back to the full package. The file returned by
                // the download is not used here; the listener learns of it through
                // onDownloadComplete.
                if(installResource()){
                    //安装完成
                    Log.d(TAG,"将从"+newVersion.tinyPackageURL+"下载精简包");
                    downloadNewPackage(newVersion.tinyPackageURL,newVersion);
                }
                else{
                    Log.d(TAG,"将从"+newVersion.fullPackageURL+"下载完整包");
                    downloadNewPackage(newVersion.fullPackageURL,newVersion);
                }
            }

        }
        else{
            Log.d(TAG,"已是最新版本");
            return ;
        }
    }

    /**
     * Returns null when the server's version equals the installed one, when it is "0", on an empty
     * body, on a non-200 status, or when the request itself fails.
     */
    private AppVersionInfo checkNewVersion(){
        AppVersionInfo appVerInfo=null;
        String packageName="";
        String version="";
        String channelName="";
        // These lookups set the values in order, so a failure partway leaves the remaining values
        // as empty strings and the request is still sent.
        try {
            PackageManager pkgMgr = mActivity.getPackageManager();
            ApplicationInfo appInfo = pkgMgr.getApplicationInfo(mActivity.getPackageName(), 0);
            ApplicationInfo appMetaDataInfo = pkgMgr.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(mActivity.getPackageName(), 0);
            packageName = appInfo.packageName;
            version = pkgInfo.versionName;
            channelName = appMetaDataInfo.metaData.getString("hs_sp_channel");
            // An absent metadata key yields null, which URLEncoder.encode cannot take, so it
            // becomes an empty string and the URL can still be built.
            if (channelName == null) {
                channelName = "";
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        DefaultHttpClient httpClient=new DefaultHttpClient();
        HttpGet httpGet=null;
        try {
            // For example, package a.b, version 1.2 and channel web give
            // "?package=a.b&ver=1.2&channel=web", with each value UTF-8 percent-encoded.
            String url = VERSION_CHECK_URL + "?package=" + URLEncoder.encode(packageName, "UTF-8") + "&ver=" + URLEncoder.encode(version, "UTF-8") + "&channel=" + URLEncoder.encode(channelName, "UTF-8");
            httpGet=new HttpGet(url);
            Log.d(TAG,"请求版本信息："+url);
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }

        try {
            HttpResponse httpResponse=httpClient.execute(httpGet);
            int rc=httpResponse.getStatusLine().getStatusCode();
            if(rc==HttpStatus.SC_OK){
                String rawData=EntityUtils.toString(httpResponse.getEntity());
                if(!TextUtils.isEmpty(rawData)) {
                    try {
                        JSONObject js = new JSONObject(rawData);
                        appVerInfo = new AppVersionInfo();
                        appVerInfo.packageName=packageName;
                        appVerInfo.channelName=channelName;
                        appVerInfo.version = js.getString("version");
                        appVerInfo.releaseDate = js.getString("releaseDate");
                        appVerInfo.tinyPackageURL=js.getString("tinyPackage");
                        appVerInfo.fullPackageURL=js.getString("fullPackage");
                        // Plain string equality decides whether an update exists, so "1.10" and
                        // "1.1" count as different versions, and any difference counts as newer.
                        if(appVerInfo.version.equals(version)){
                            appVerInfo=null;
                        }
                        else if(appVerInfo.version.equals("0")){
                            showVersionCheckError(appVerInfo.releaseDate);
                            appVerInfo=null;
                        }
                        return appVerInfo;
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
            else{
                Log.d(TAG,"检查版本失败，服务器返回："+String.valueOf(rc));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            // Aborting in finally releases the connection on every path out of the request.
            // httpGet is non-null here because building the URL already succeeded.
            httpGet.abort();
        }
        return appVerInfo;
    }

    /**
     * Installs a resource pack from the read-only disk location that RespackManager chooses. The
     * result is true only when installReadOnlyDisk returns without throwing.
     */
    private boolean installResource(){
        final OverlapedBoolean ret=new OverlapedBoolean();
        // ret.value is read as soon as this call returns, so the outcome depends on the Runnable
        // having finished by then.
        new UIThreadSynter(mActivity).run(new Runnable() {
            public void run() {
                try {
                    String src = mRespackManager.getReadOnlyDiskInstallLocationWithOptions(true);
                    // null is logged as too little free space, and "" means no location. Both
                    // leave ret.value at its initial false.
                    if (src == null) {
                        Log.d(TAG,"系统可用空间不足，无法安装资源包");
                    } else if ("".equals(src)) {
                        ret.value = false;
                    } else {
                        mRespackManager.installReadOnlyDisk(src, null);
                        ret.value = true;
                    }
                } catch (Exception e) {
                    ret.value =false;
                }
            }
        });
        return ret.value;
    }

    /**
     * Writes to <sdcard dir>/<package>_<version>.apk, for example a.b_2.0.apk. Returns that file
     * only if the read loop ends normally and the signature check passes; otherwise returns null.
     */
    private File downloadNewPackage(String url,AppVersionInfo verInfo){
        File dstFile=new File(mRespackManager.getSDCardDir()+"/"+verInfo.packageName+"_"+verInfo.version+".apk");
        // stays null unless the download loop finished and the package is signed like this app
        File downloadedFile=null;
        try{
            URL downloadUrl=new URL(url);
            FileOutputStream fos=new FileOutputStream(dstFile);
            try{
                HttpURLConnection conn=(HttpURLConnection)downloadUrl.openConnection();
                InputStream is=conn.getInputStream();
                conn.connect();
                if(conn.getResponseCode()==HttpStatus.SC_OK){
                    // getContentLength gives -1 when the server sends no length, so listeners may
                    // receive a totalSize of -1.
                    long totalSize=conn.getContentLength();
                    long downSize=0;
                    if(mListener!=null)
                        mListener.onDownloadStart(url,totalSize);
                    int byteRead=0;
                    // A 512 KiB buffer, allocated once per download.
                    int bufferSize=512*1024;
                    byte[] readBuffer=new byte[bufferSize];
                    while((byteRead=is.read(readBuffer))!=-1){
                        // A zero-byte read is treated as a failure: clearing dstFile makes
                        // downloadedFile null below.
                        if(byteRead==0){
                            Log.d(TAG,"下载更新包"+url+"错误");
                            dstFile=null;
                            break;
                        }
                        else{
                            fos.write(readBuffer,0,byteRead);
                            downSize+=byteRead;
                            if(mListener!=null)
                                mListener.onDownloadProgress(url,downSize,totalSize);
                        }
                    }
                    downloadedFile=dstFile;
                    if(dstFile!=null)
                        Log.d(TAG, "更新包" + url + "下载完成！" + dstFile.getAbsolutePath() + "大小：" + String.valueOf(dstFile.length()));
                }
                else{
                    Log.d(TAG,"下载更新包"+url+"失败：RC="+String.valueOf(conn.getResponseCode()));
                    // A non-200 status leaves downloadedFile null, so no signature check or
                    // completion callback follows.
                    dstFile=null;
                }
                conn.disconnect();
                is.close();
            }
            catch(Exception e){
                Log.d(TAG,"下载更新包"+url+"异常："+e.getMessage());
            }
            // Closing outside the inner try also covers an exception thrown during the transfer.
            fos.close();
        }
        catch(Exception e){
            Log.d(TAG,"下载更新包"+url+"异常："+e.getMessage());
        }
        // Only a completed download is checked. A mismatched file is deleted so it is never
        // reported or returned.
        if(downloadedFile!=null&&!isSignedLikeInstalledApp(downloadedFile)){
            Log.d(TAG,"更新包"+url+"签名校验失败");
            downloadedFile.delete();
            downloadedFile=null;
        }
        if(downloadedFile!=null&&mListener!=null)
            mListener.onDownloadComplete(url,downloadedFile.getAbsolutePath());
        return downloadedFile;
    }

    /**
     * Compares the archive's signature array with the installed package's array element by
     * element. A null archive, missing signatures, a different package name or any exception gives
     * false.
     */
    private boolean isSignedLikeInstalledApp(File apk){
        try{
            PackageManager pkgMgr=mActivity.getPackageManager();
            PackageInfo archiveInfo=pkgMgr.getPackageArchiveInfo(apk.getAbsolutePath(),PackageManager.GET_SIGNATURES);
            if(archiveInfo==null||archiveInfo.signatures==null||!mActivity.getPackageName().equals(archiveInfo.packageName))
                return false;
            PackageInfo installedInfo=pkgMgr.getPackageInfo(mActivity.getPackageName(),PackageManager.GET_SIGNATURES);
            return Arrays.equals(archiveInfo.signatures,installedInfo.signatures);
        }
        catch(Exception e){
            return false;
        }
    }
    /**
     * Posts the dialog to the UI thread, since the version check runs on this thread. Any GidType
     * not listed falls through to English.
     */
    private void showVersionCheckError(final String errInfo){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = "";
                String ok = "";
                // m_GidType must have been set, because switching on a null enum throws
                // NullPointerException.
                switch (m_GidType) {
                    case zh_CN:
                        title = "游戏更新";
                        ok = "关闭";
                        break;
                    case zh_TW:
                        title = "遊戲更新";
                        ok = "關閉";
                        break;
                    case zh_HK:
                        title = "遊戲更新";
                        ok = "關閉";
                        break;
                    case ko_KR:
                        title = "게임 업데이트";
                        ok = "가까운";
                        break;
                    case vn_VN:
                        title = "Cập nhật trò chơi";
                        ok = "Đóng";
                        break;
                    default:
                        title = "Game update";
                        ok = "Close";
                        break;
                }
                // A null button listener simply dismisses the dialog when Close is tapped.
                new AlertDialog.Builder(mActivity).setTitle(title)
                        .setMessage(errInfo)
                        .setPositiveButton(ok, null)
                        .show();
            }
        });
    }

    /**
     * Carries the parsed server reply together with the local package and channel names that were
     * sent in the query.
     */
    public static class AppVersionInfo{
        public String version="";
        public String releaseDate="";
        public String fullPackageURL="";
        public String tinyPackageURL="";
        public String packageName="";
        public String channelName="";

        /**
         * Logs every field on its own line at debug level.
         */
        public void trace(){
            Log.d("AppVerInfo",
                    "version:"+version+"\r\n"+
                    "releaseDate:"+releaseDate+"\r\n"+
                    "fullPackageURL:"+fullPackageURL+"\r\n"+
                    "tinyPackageURL:"+tinyPackageURL+"\r\n"+
                    "packageName:"+packageName+"\r\n"+
                    "channelName:"+channelName+"\r\n");
        }
    }

    /**
     * Opens the system package installer for the APK at fileName.
     */
    public static void installAPK(Context context, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because context need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(fileName));
        } else {
            uri = Uri.fromFile(new File(fileName));
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
