/*
 * Installs a read-only resource disk extracted from the app's own package file and supplies
 * localized texts for its progress dialog. installReadOnlyDisk looks up the entry
 * assets/common.sfd in the package archive. It skips the work when the installed copy matches by
 * size and by a stored CRC, and otherwise extracts the entry on a background thread while a native
 * progress dialog is shown. Completion and errors are signalled through the optional InitTerm
 * callback. setGidType has to be called before installReadOnlyDisk for the dialog texts to match
 * the language.
 */
package com.lanrinex.tdzmclient;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sg2d.android.SG2DNative;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RespackManager {
    private static final String TAG = "RespackManager";

    private static final String PackageDiskFileName = "assets/common.sfd";

    /**
     * Selects the dialog language; it is null until setGidType is called, and then both text
     * getters return the simplified Chinese default.
     */
    public MainActivity.GidType m_GidType;
    private Context mContext;

    public RespackManager(Context c){
        mContext = c;
    }

    public void setGidType(MainActivity.GidType gidType){
        m_GidType = gidType;
    }

    /**
     * Any GidType without its own branch, null included, falls through to the final simplified
     * Chinese text; the three Chinese variants share one title.
     */
    public String getTitleText(){
        if ( m_GidType == MainActivity.GidType.zh_CN){
            return "初始化";
        }else if ( m_GidType == MainActivity.GidType.zh_TW){
            return "初始化";
        }else if ( m_GidType == MainActivity.GidType.zh_HK){
            return "初始化";
        }else if ( m_GidType == MainActivity.GidType.ko_KR){
            return "초기화";
        }else if ( m_GidType == MainActivity.GidType.vn_VN){
            return "khởi tạo";
        }else if ( m_GidType == MainActivity.GidType.en_AS){
            return "Initialize";
        }else{
            return "初始化";
        }
    }
    /**
     * Uses the same selection as getTitleText; zh_TW and zh_HK share the traditional Chinese
     * message.
     */
    public String getMessageText(){
        if ( m_GidType == MainActivity.GidType.zh_CN){
            return "正在释放资源，请稍候";
        }else if ( m_GidType == MainActivity.GidType.zh_TW){
            return "正在釋放資源，請稍候";
        }else if ( m_GidType == MainActivity.GidType.zh_HK){
            return "正在釋放資源，請稍候";
        }else if ( m_GidType == MainActivity.GidType.ko_KR){
            return "자원이 해제되고, 잠시 기다려주십시오";
        }else if ( m_GidType == MainActivity.GidType.vn_VN){
            return "Tài nguyên đang được phát hành, xin vui lòng chờ đợi";
        }else if ( m_GidType == MainActivity.GidType.en_AS){
            return "Releasing resources, please wait";
        }else{
            return "正在释放资源，请稍候";
        }
    }

    public void installReadOnlyDisk(String diskPath,final SG2DAppIniter.InitTerm it){
        // Empty paths and paths starting with '.', such as the one getReadOnlyDiskInstallLocation
        // returns, skip installation and complete at once on the calling thread.
        if ( diskPath.isEmpty() || diskPath.charAt(0) == '.'){
            if ( it!=null ){
                it.complete();
            }
            return;
        }
        final String archivePath = mContext.getPackageResourcePath();
        final SG2DNative.ZipLocalFileInfo zfInfo = new SG2DNative.ZipLocalFileInfo();
        // If the archive has no such entry, an existing file at diskPath is accepted as it is; if
        // neither exists, an Error is thrown to the caller instead of being reported through it.
        if ( !SG2DNative.getZipLocalFileInfo(archivePath,PackageDiskFileName,zfInfo) ){
            Log.d(TAG, "包中不包含只读磁盘");
            File f = new File(diskPath);
            if ( f.exists() ) {
                Log.d(TAG, "存在外部只读RD于：" + diskPath);
                if (it!=null){
                    it.complete();
                }
            }else{
                throw new Error("程序包中没有包含只读资源包且不存在于指定位置中，请重新安装游戏修复此问题！");
            }
            return;
        }

        // Sidecar that holds the CRC of the last extraction, for example /data/x/common.sfd.crc
        // for /data/x/common.sfd, stored as a four-byte int.
        final File crcFile = new File(diskPath + ".crc");
        File f = new File(diskPath);
        // 已安装的资源包大小和CRC都一致时无需重新解压
        boolean notMatch = true;
        // Extraction is skipped only when the disk file and the sidecar both exist, the file
        // length equals the entry's uncompressed size, and the stored int equals the entry's CRC;
        // any read failure leaves notMatch true and forces extraction.
        if ( f.exists() && crcFile.exists() && f.length() == zfInfo.uncompressedSize ) {
            DataInputStream in;
            try {
                in = new DataInputStream(new FileInputStream(crcFile.getPath()));
                try{
                    int oldCRC32 = in.readInt();
                    if ( oldCRC32 == zfInfo.crc32 ){
                        notMatch = false;
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if ( notMatch ) {
            final SG2DNative.JNIProgressDialog dialog = new SG2DNative.JNIProgressDialog(mContext, Resources.DefaultIcon);
            dialog.setTitle(this.getTitleText());
            dialog.setMessage(this.getMessageText());
            dialog.show();

            // Extraction runs off the calling thread, so on this path it.complete() or
            // it.reportError() is called from the worker thread after installReadOnlyDisk has
            // returned.
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {
                        if ( !SG2DNative.uncompressZipFile(
                                archivePath,
                                PackageDiskFileName, diskPath, dialog) ) {
                            throw new Error("资源包安装失败！！！");
                        }
                        // The CRC is written only after the uncompress succeeds, so a failed
                        // extraction never records the new entry's CRC.
                        DataOutputStream out;
                        try {
                            out = new DataOutputStream(new FileOutputStream(crcFile.getPath()));
                            try{
                                out.writeInt((int)zfInfo.crc32);
                                out.flush();
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        if (it!=null){
                            it.complete();
                        }
                    }catch (Error e){
                        // Failures, including the Error thrown above, are reported under the tag
                        // InstallRes; when there is no callback they are dropped.
                        if ( it!=null ){
                            it.reportError("InstallRes",e.getMessage());
                        }
                    }
                }
            };

            th.start();
        }else{
            if ( it!=null ){
                it.complete();
            }
        }
    }

    public String getReadOnlyDiskInstallLocation(){
        return getReadOnlyDiskInstallLocationWithOptions(false);
    }
    /**
     * Returns null when external storage is not mounted.
     */
    public File getSDCardDir(){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();//获取根目录
        }
        return null;
    }
    public File getDataDir(){
        return mContext.getFilesDir();
    }
    public File getCacheDir(){
        return mContext.getCacheDir();
    }

    /**
     * Returns the same relative path whatever the value of isVirtualStorage.
     */
    public String getReadOnlyDiskInstallLocationWithOptions(boolean isVirtualStorage){
        return "./assets/common.sfd";
    }

}
