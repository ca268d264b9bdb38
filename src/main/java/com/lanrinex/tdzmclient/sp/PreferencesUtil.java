/*
 * Thin static wrappers over SharedPreferences, where xmlKey names the preferences file opened in
 * private mode on every call, and no state is kept here. Readers return the caller's default both
 * for a missing key and for any exception, and getMap returns null on failure. Writers open an
 * editor, apply one change or a batch, and commit synchronously, returning commit's result, or
 * false when an exception is swallowed. Because commit writes to disk before returning, every put
 * and clear blocks the calling thread.
 */
package com.lanrinex.tdzmclient.sp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Map;

/**
 * Preferences存储操作
 */
public class PreferencesUtil {

    /**
     * 清空Preferences
     *
     * @param mContext
     * @param xmlKey
     */
    public static boolean clear(Context mContext, String xmlKey) {
        // Reports commit's own result; a thrown exception gives false.
        boolean isSuccess = false;
        try {
            SharedPreferences sharedPreferences = mContext
                    .getSharedPreferences(xmlKey, Activity.MODE_PRIVATE);
            Editor edit = sharedPreferences.edit();
            // clear() drops every key in the named file, whatever type or caller wrote it, and
            // chaining commit makes that take effect before this returns.
            isSuccess = edit.clear().commit();
        } catch (Exception ex) {

        }
        return isSuccess;
    }

    /**
     * 根据key获取数据当发生异常时，返回默认值
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param defValue
     * @return
     */
    public static String getString(Context mContext, String xmlKey, String key,
                                   String defValue) {
        String result = defValue;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            // If the key holds a non-String value, getString throws ClassCastException; the catch
            // then leaves the default in place, so a type mismatch looks like a missing key.
            result = sp.getString(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据key获取数据当发生异常时，返回默认值
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param defValue
     * @return
     */
    public static int getInt(Context mContext, String xmlKey, String key,
                             int defValue) {
        int result = defValue;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            // Stored ints and longs are distinct types, so a key written with putLong makes this
            // throw; for example, 5L read here gives defValue rather than 5.
            result = sp.getInt(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据key获取数据当发生异常时，返回默认值
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param defValue
     * @return
     */
    public static boolean getBoolean(Context mContext, String xmlKey,
                                     String key, boolean defValue) {
        boolean result = defValue;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            // A key stored as the String "true" is not converted; the type mismatch throws and the
            // default comes back.
            result = sp.getBoolean(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据key获取数据当发生异常时，返回默认值
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param defValue
     * @return
     */
    public static float getFloat(Context mContext, String xmlKey, String key,
                                 float defValue) {
        float result = defValue;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            // A value written by putInt is not widened to float, so it yields defValue.
            result = sp.getFloat(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据key获取数据当发生异常时，返回默认值
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param defValue
     * @return
     */
    public static long getLong(Context mContext, String xmlKey, String key,
                               long defValue) {
        long result = defValue;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            // A value written by putInt is not widened to long, so the mismatch yields defValue.
            result = sp.getLong(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 以Map的方式，获取得到所有的Preferences信息
     *
     * @param mContext
     * @param xmlKey
     * @return
     */
    public static Map<String, ?> getMap(Context mContext, String xmlKey) {
        // Stays null only if opening the file or getAll throws; an empty file gives an empty map,
        // not null.
        Map<String, ?> map = null;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            // Callers must not modify this map; changes go through putMap or the put methods
            // instead.
            map = sp.getAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 存储String类型数据
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param value
     */
    public static boolean putString(Context mContext, String xmlKey,
                                    String key, String value) {
        boolean isSuccess = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            // Android treats a null value as removing the key, so passing null deletes it and
            // still reports commit's result.
            isSuccess = sp.edit().putString(key, value).commit();
        } catch (Exception ex) {

        }
        return isSuccess;
    }

    /**
     * 以Preferences方式,存储Boolean类型
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param value
     * @return true 保存成功,false 保存失败
     */
    public static boolean putBoolean(Context mContext, String xmlKey,
                                     String key, Boolean value) {
        boolean isSuccess = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            // value is a Boolean object and is unboxed here; passing null throws
            // NullPointerException, which is swallowed, so the method returns false and nothing is
            // written.
            isSuccess = sp.edit().putBoolean(key, value)
                    .commit();
        } catch (Exception ex) {

        }
        return isSuccess;
    }

    /**
     * 以Preferences方式,存储Int类型
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param value
     * @return
     */
    public static boolean putInt(Context mContext, String xmlKey, String key,
                                 int value) {
        boolean isSuccess = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            // Writing a key that earlier held another type replaces it; later reads must then use
            // getInt, or they get their default.
            isSuccess = sp.edit().putInt(key, value).commit();
        } catch (Exception ex) {

        }
        return isSuccess;
    }

    /**
     * 以Preferences方式,存储Float类型
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param value
     * @return
     */
    public static boolean putFloat(Context mContext, String xmlKey,
                                   String key, float value) {
        boolean isSuccess = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            isSuccess = sp.edit().putFloat(key, value).commit();
        } catch (Exception ex) {

        }
        return isSuccess;
    }

    /**
     * 以Preferences方式,存储Long类型
     *
     * @param mContext
     * @param xmlKey
     * @param key
     * @param value
     * @return
     */
    public static boolean putLong(Context mContext, String xmlKey, String key,
                                  long value) {
        boolean isSuccess = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            isSuccess = sp.edit().putLong(key, value).commit();
        } catch (Exception ex) {

        }
        return isSuccess;
    }

    /**
     * 以Preferences方式,存储Map类型
     *
     * @param mContext
     * @param xmlKey
     * @param map
     * @return
     */
    public static boolean putMap(Context mContext, String xmlKey,
                                 Map<String, ?> map) {
        // All entries share one editor and one commit, so they are stored together, or the commit
        // reports false for the whole batch.
        boolean isSuccess = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(xmlKey,
                    Activity.MODE_PRIVATE);
            Editor editor = sp.edit();
            // A null map throws here, and the catch below makes the method return false without
            // writing.
            for (String key : map.keySet()) {
                Object obj = map.get(key);
                // Each value is dispatched by its runtime type; anything else, such as a Double, a
                // Set or a null value, matches no branch and is skipped without error.
                if (obj instanceof Integer) {
                    // The String.valueOf and valueOf round trip returns the same number; for
                    // example, 7 becomes "7" and then 7.
                    editor.putInt(key, Integer.valueOf(String.valueOf(obj)));
                    continue;
                }
                if (obj instanceof Boolean) {
                    editor.putBoolean(key, Boolean.valueOf(String.valueOf(obj)));
                    continue;
                }
                if (obj instanceof Float) {
                    // Float's string form parses back to the same float, so 0.1f, for example, is
                    // stored unchanged.
                    editor.putFloat(key, Float.valueOf(String.valueOf(obj)));
                    continue;
                }
                if (obj instanceof Long) {
                    editor.putLong(key, Long.valueOf(String.valueOf(obj)));
                    continue;
                }
                if (obj instanceof String) {
                    editor.putString(key, String.valueOf(obj));
                    continue;
                }
            }
            // Committed once after the loop; if every entry was skipped, the editor is still
            // committed with no changes.
            isSuccess = editor.commit();
        } catch (Exception ex) {

        }
        return isSuccess;
    }
}
