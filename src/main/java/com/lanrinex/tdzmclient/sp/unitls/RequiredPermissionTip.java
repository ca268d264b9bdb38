/*
 * Holds three title and message pairs, plus labels for ok, settings and quit buttons, all as plain
 * public strings.
 */
package com.lanrinex.tdzmclient.sp.unitls;

public class RequiredPermissionTip {
    public String mTitle1;
    public String mMsg1;

    public String mTitle2;
    public String mMsg2;

    public String mTitle3;
    public String mMsg3;

    public String mOkBtnStr;
    public String mSettingBtnStr;
    public String mQuitBtnStr;
}
