/*
 * VersionUpdate asks the first callback whether to update, and the other three follow an APK
 * download from start to finish.
 */
package com.lanrinex.tdzmclient.update;

public interface VersionUpdateListener {
    boolean onFoundNewVersion(String tip,String releaseDate);
    void onDownloadStart(String url,long totalSize);
    void onDownloadProgress(String url,long downSize,long totalSize);
    void onDownloadComplete(String url,String dstFile);
}
