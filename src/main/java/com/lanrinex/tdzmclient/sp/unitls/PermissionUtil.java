/*
 * Checks a list of Android permissions against an activity and prunes the list in place, leaving
 * the caller only the permissions that are still not granted.
 */
package com.lanrinex.tdzmclient.sp.unitls;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.Iterator;
import java.util.LinkedList;

public class PermissionUtil {

    //权限是否全部授权
    public static boolean checkPermissionAllGranted(Activity activity, LinkedList<String> permission2check) {
        boolean allGranted = true;
        Iterator<String> it = permission2check.iterator();
        while (it.hasNext()) {
            if (ActivityCompat.checkSelfPermission(activity, it.next()) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }else{
                // Removing through the iterator keeps the loop valid. An empty list returns true.
                it.remove();
            }
        }
        return allGranted;
    }
}
