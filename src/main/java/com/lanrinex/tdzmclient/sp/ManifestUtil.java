/*
 * Reads meta-data values declared in the manifest for this app's own package and converts them to
 * int, String or Boolean. The caller's default comes back when the key is absent, has another type
 * or cannot be read. Each typed getter goes through readKey and catches any exception itself,
 * while getObj returns the raw value unconverted.
 */
package com.lanrinex.tdzmclient.sp;

import android.content.Context;
import android.content.pm.PackageManager;

public class ManifestUtil {

    private static Object readKey(Context context, String key) {
        try {
            String appName = context.getPackageName();
            // A package with no meta-data gives a null bundle, and this dereference then throws;
            // the typed getters turn that into their default, but getObj passes it on.
            return context.getPackageManager()
                    .getApplicationInfo(appName, PackageManager.GET_META_DATA)
                    .metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getInt(Context context, String key, int defaultValue){
        int value = defaultValue ;
        try {
            Object obj = readKey(context, key);
            if (obj instanceof Integer) {
                value = (Integer) obj;
            } else if (obj instanceof String) {
                // A String such as "42" parses to 42; "abc" throws NumberFormatException, which is
                // caught below, so the default stays.
                value = Integer.parseInt((String) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value ;
    }

    public static String getString(Context context, String key, String defaultValue){
        String value = defaultValue ;
        try {
            Object obj = readKey(context, key);
            if (obj instanceof String) {
                value = (String) obj;
            } else if (obj instanceof Integer || obj instanceof Boolean) {
                value = "" + obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value ;
    }

    public static Boolean getBoolean(Context context, String key, boolean defaultValue){
        Boolean value = defaultValue ;
        try {
            Object obj = readKey(context, key);
            if (obj instanceof Boolean) {
                value = (Boolean) obj;
            } else if (obj instanceof String) {
                // Any text other than "true" in any letter case yields false, not the default.
                value = Boolean.valueOf((String) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Object getObj(Context context, String key){
        return readKey(context, key) ;
    }
}
