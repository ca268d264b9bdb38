/*
 * Remembers whether the privacy prompt has been shown, as one boolean in its own private
 * preferences file: setShowPrivacyFlag writes true, and getShowPrivacyFlag reads false until that
 * write.
 */
package com.lanrinex.tdzmclient.sp;

import android.content.Context;

public class CacheUtil {
    private static final String PRE_FILE_PRIVACY = "P_F_PRI" ;
    private static final String KEY_HAS_SHOW_PRIVACY = "khsp";

    public static void setShowPrivacyFlag(Context context){
        PreferencesUtil.putBoolean(context
                , PRE_FILE_PRIVACY
                , KEY_HAS_SHOW_PRIVACY
                ,true);
    }

    public static boolean getShowPrivacyFlag(Context context){
        return PreferencesUtil.getBoolean(context
                , PRE_FILE_PRIVACY
                , KEY_HAS_SHOW_PRIVACY
                ,false);
    }
}
