/*
 * Holds a title, a message and two button labels as plain public strings.
 */
package com.lanrinex.tdzmclient.sp.unitls;

public class OptionalPermissionTip{
    public String mTitle;
    public String mMsg;
    public String mSettingBtnStr;
    public String mCancelBtnStr;
}
