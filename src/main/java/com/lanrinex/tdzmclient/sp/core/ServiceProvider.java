/*
 * Base class for platform account and payment integrations that trade integer-coded messages with
 * native game code. Incoming CM_ codes reach handleGameMessage, which moves onto the UI thread,
 * splits slash-separated payloads and calls overridable hooks, most of which do nothing by
 * default. Outgoing JM_ codes go through the native sendGameMessage; setupCustomExit is the shown
 * use. initialize must run before any method that touches mActivity, and the static recharge
 * dialogs read the locale that a CM_INIT_GID_TYPE message stores in MainActivity.singleton.
 */
package com.lanrinex.tdzmclient.sp.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.lanrinex.tdzmclient.MainActivity;

import java.util.UUID;

/**
 * Subclasses supply login, logout, user center, forum and recharge, and override whichever of the
 * empty hooks their platform needs.
 */
public abstract class ServiceProvider {
    /**
     * JM_ codes are the type argument for sendGameMessage; they are only constants here, and the
     * receiving side defines their meaning.
     */
    public static final int JM_LOGIN = 1001; // java -> cpp
    public static final int JM_LOGOUT = 1002;//java -> cpp
    public static final int JM_RECHARGE_RESULT = 1003;
    public static final int JM_SET_CUSTOM_EXIT = 1004;//java -> cpp
    public static final int JM_LOGIN_FAIL = 1005;
    public static final int JM_REGISTE_SUCC = 1006;
    public static final int JM_REGISTE_FAIL = 1007;
    public static final int JM_CHANGE_PSWD_SUCC = 1008;
    public static final int JM_CHANGE_PSWD_FAIL = 1009;
    public static final int JM_CHANGE_PSWD_SHOW = 1010;
    public static final int JM_ONE_KEY_REGISTE_SUCCESS = 1011;
    public static final int JM_ONE_KEY_REGISTE_FAIL = 1012;
    public static final int JM_RESULT_SHARE_SUCC = 1101;
    public static final int JM_RESULT_SHARE_ERROR = 1102;
    public static final int JM_RESULT_SHARE_CANCEL = 1103;
    public static final int JM_LOGIN_ACCOUNT_TYPE_RESULT = 1104;//java -> cpp
    public static final int JM_LOGOUT_ACCOUNT_TYPE_RESULT = 1105;//java -> cpp
    public static final int JM_GP_PAY_MODE = 1106;//java -> cpp
    public static final int JM_RECHARGE_ID = 1107;//java -> cpp
    public static final int JM_FIND_PSW_SUC = 1108;//java -> cpp
    public static final int JM_FIND_PSW_FAILURE = 1109;//java -> cpp
    public static final int JM_ADD_RECHARGE_RECORD = 1110;//java -> cpp
    public static final int JM_MUSIC_SWITCH = 1111;//java -> cpp
    public static final int JM_CLEAR_KAKAO_FRIEND = 1112;//java -> cpp
    public static final int JM_KAKAO_SEND_FRIEND_INFO = 1113;//java -> cpp
    public static final int JM_KAKAO_SEND_FRIEND_DONE = 1114;//java -> cpp
    public static final int JM_CLEAR_KAKAO_APP_FRIEND = 1115;//java -> cpp
    public static final int JM_KAKAO_SEND_APP_FRIEND_INFO = 1116;//java -> cpp
    public static final int JM_KAKAO_SEND_APP_FRIEND_DONE = 1117;//java -> cpp
    public static final int JM_SEND_SHOW_PROCOTOL = 1118;
    public static final int JM_KAKAO_ERROR_CODE = 1119; //java -> cpp
    public static final int JM_SHOW_KAKAO_LOGIN = 1120; //java -> cpp
    public static final int JM_HIDE_KAKAO_LOGIN = 1121; //java -> cpp
    public static final int JM_SHOW_REGISTER = 1215; //java -> cpp
    public static final int JM_BOXCONTROL_DOWN = 1212;    //JAVA -> cpp
    public static final int JM_BOXCONTROL_UP = 1213;    //JAVA -> cpp
    public static final int JM_BOXCONTROL_MOTION = 1214;    //JAVA -> cpp
    public static final int JM_BIND_SUCCESS_NOTICE = 1216; //java -> cpp  绑定成功通知
    /**
     * Each CM_ code below has a case in handleGameMessage that selects the hook to run and says
     * how its message is parsed.
     */
    public static final int CM_LOGIN = 2001; // cpp -> java
    public static final int CM_LOGOUT = 2002; // cpp -> java
    public static final int CM_ENTER_USER_CENTER = 2003; // cpp -> java
    public static final int CM_ENTER_GAME_BBS = 2004; // cpp -> java
    public static final int CM_RECHARGE = 2005;
    public static final int CM_DO_CUSTOM_EXIT = 2006; // cpp -> java
    public static final int CM_USER_ENTER_GAME = 2007; // cpp -> java
    public static final int CM_USER_CREATE_CHAR = 2008; // cpp -> java
    public static final int CM_LOGIN_BY_ACCOUNT_TYPE = 2009;//cpp -> java
    public static final int CM_NOTIFY_ACCOUNT_LOGOUT = 2010;//cpp -> java
    public static final int CM_CHAR_LEVEL_CHANGE = 2011;//cpp -> java
    public static final int CM_INIT_GID_TYPE = 2012;//cpp -> java
    public static final int CM_CHAR_VIP_LEVEL_CHANGE = 2013;//cpp -> java
    public static final int CM_RECHARGE_MONTH = 2102;
    public static final int CM_CHAR_LEVEL_UP = 2103; // cpp -> java
    public static final int CM_UPDATE_KAKAO_FRIEND = 2104; // cpp -> java
    public static final int CM_UPDATE_KAKAO_APP_FRIEND = 2105; // cpp -> java
    public static final int CM_SEND_GIFT = 2106; // cpp -> java
    public static final int CM_SHOW_MESSAGE_BLOCKED = 2107; // cpp -> java
    public static final int CM_SEND_KAKAO_MSG = 2108; // cpp -> java
    public static final int CM_UNREGISTER = 2109; // cpp -> java
    public static final int CM_KAKAO_LOGOUT = 2110; // cpp -> java
    public static final int CM_BIND_ACCOUNT_LOGIN = 2111; // cpp -> java
    public static final int CM_PUSHSWITCH = 2112; // cpp -> java
    public static final int CM_RECHARGESUCCESS = 2113; // cpp -> java
    /**
     * Null until initialize runs; toasts, dialogs, runOnUiThread and handleGameMessage all
     * dereference it, so calling them earlier throws NullPointerException.
     */
    protected Activity mActivity;
    /**
     * rechargeType, serverName and sAccount are overwritten from fields 4 to 6 of a recharge
     * payload just before recharge is called, so a subclass can read them inside its recharge
     * override.
     */
    protected int rechargeType;
    protected String serverName;
    protected String sAccount;
    protected String mSPID;
    /**
     * Static, so every instance shares one counter; genUUID keeps it in the range 0 to 9.
     */
    private static int series;

    public String getSPID() {
        return mSPID;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Stores the id and activity that later calls depend on; calling it again replaces both.
     */
    public void initialize(String spid, Activity activity) {
        this.mSPID = spid;
        this.mActivity = activity;
    }

    /**
     * Empty default; a subclass can override it to release what it set up.
     */
    public void uninitialize() {
    }

    ;

    //是否使用自己的账号系统
    public boolean usingSelfAccountSys() {
        // Every capability flag here defaults to false, and a subclass turns one on by overriding
        // it.
        return false;
    }

    //是否使用游戏内登录用户名密码输入框 （基于自己的账号系统）
    public boolean usingGameLoginInput() {
        return false;
    }

    //是否使用游戏内注册框(基于自己的账号系统）
    public boolean usingGameRegiste() {
        return false;
    }

    //是否使用游戏内保存密码开关（基于自己的账号系统）
    public boolean usingGameSavePswd() {
        return false;
    }

    //是否采用的 游戏内更密界面(基于自己的账号系统）
    public boolean usingGameChangePswd() {
        return false;
    }

    //是否检查多账号登录（基于游戏）
    public boolean checkMultiAccount() {
        return false;
    }


    /**
     * Runs on the UI thread when a CM_LOGIN message arrives.
     */
    public abstract void login();

    public abstract void logout();

    public abstract void showUserCenter();

    public abstract void showGameBBS();

    /**
     * Runs for CM_RECHARGE after the rechargeType, serverName and sAccount fields are filled from
     * the same payload.
     */
    public abstract void recharge(int _serverId, int _charId, String _roleName, String _sProductID);

    //获取随机账号后缀
    public int getSuffix() {
        // -1 is the default result when a subclass provides no suffix.
        return -1;
    };

    // 用户账号登陆
    public void loginBy(String user, String psw) {
    };

    //用户注册
    public void registe(String user, String psw) {
    };

    public void registe(String user, String psw, String phoneNum, String vPhoneNum) {
    };

    //修改密码
    public void changePswd(String user, String oPsw, String nPsw) {
    };

    //找回密码
    public void findPswd(String user, String phoneNum) {
    };

    public void customExit() {
    };

    /**
     * For CM_USER_ENTER_GAME this runs first with the first four fields, even when a fifth oem
     * field follows.
     */
    public void userEnterGame(int _charId, String _account, String _ticket, int _serverId) {
    }

    //账号速配用户进入游戏
    public void userEnterGameWithAccount(int _charId,
            String _account,
            String _ticket,
            int _serverId,
            String oem) {
    }

    public void userCreateChar(int serverId, String accountId, String roleName, int realmId) {
    }

    public void loginByAccountType(String type) {
    }

    public void notifyAccountLogout(String type) {
    }

    public void charLevelChange(int serverId, int realmId, int oldLevel, int newLevel,
            String roleName) {
    }

    public void charLevelUp(String serverId, String realmId, int newLevel) {
    }

    public void charVipLevelChange(int serverId, int realmId, int newVipLevel) {
    }

    //账号速配后，进行绑定
    public void bindAccountLogin(int _anyWay) {
    }

    public void pushSwitch(int _pushSwitch) {
    }

    public void rechargeSuccess(int _gold) {
    }

    /**
     * Target of CM_RECHARGE_MONTH; the default body is empty, so a subclass that does not override
     * it ignores that message.
     */
    public void recharge(int _serverId, int _charId, String _roleName, String _sProductID,
            int _productType) {
    }

    /**
     * Returns 0 by default.
     */
    public int inviteKaKaoFriend(String overAccount) {
        return 0;
    }

    public void updateKakaoFriendInfo() {
    }

    public void updateKakaoAppFriendInfo() {
    }

    public void sendGift(String uuids) {
    }

    public void showMessageBlockedDlg() {
    }

    public void sendKakaoMsg(String msg, int clientType) {
    }

    public void unRegister() {
    }

    public void logoutKakao() {
    }

    /**
     * Joins 32 hex digits from a random UUID with one digit from series; series++ appends the old
     * value, so when series is 9 the id ends in "9", series becomes 10 and is reset to 0 on the
     * next line.
     */
    public String genUUID() {
        String id = UUID.randomUUID().toString().replaceAll("-", "") + String.valueOf(series++);
        if (series >= 10)
            series = 0;
        return id;
    }

    /**
     * Shows a long toast on the stored activity.
     */
    public void showMessage_Tip(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The null listener means the OK button only closes the dialog.
     */
    public void showMessage_Box(String title, String msg) {
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Posts to the UI thread a JM_SET_CUSTOM_EXIT message with payload "true"; CM_DO_CUSTOM_EXIT
     * is the incoming code that leads to customExit.
     */
    protected void setupCustomExit() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                sendGameMessage(ServiceProvider.this, JM_SET_CUSTOM_EXIT, "true");
            }

        });
    }

    /**
     * Static, so it shows the dialog on MainActivity.singleton rather than mActivity; for example
     * cash "60" under zh_CN yields content "您购买的60元宝正常放到您的账号了".
     */
    public static void onRechargeSuccess(String cash) {
        String title = "recharge success";
        String content = "you got" + cash + "gold";
        String confirm = "confirm";

        // 充值成功提示
        switch (MainActivity.singleton.m_GidType) {
            case zh_CN:
                title = "元宝充值完毕";
                content = "您购买的" + cash + "元宝正常放到您的账号了";
                confirm = "确定";
                break;
            case zh_HK:
            case zh_TW:
                title = "元寶充值完畢";
                content = "您購買的" + cash + "元寶正常放到您的帳號了";
                confirm = "確定";
                break;
            case ko_KR:
                title = "원보 충전 완료";
                content = "구매하신 " + cash + "원보가 정상적으로 결제 처리 되었습니다";
                confirm = "확인";
                break;
            default:
                break;
        }

        // The positive button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(MainActivity.singleton)
                .setTitle(title)
                .setMessage(content).setPositiveButton(confirm, null).show();
    }

    /**
     * Same structure as onRechargeSuccess: English defaults, replaced only for the zh_CN, zh_HK,
     * zh_TW and ko_KR locales.
     */
    public static void onRechargeFail(String reason) {
        String title = "recharge fail";
        String content =
                "Because of " + reason + ",the recharge has cancel, please click the recharge button again if you want to buy more";
        String confirm = "confirm";

        switch (MainActivity.singleton.m_GidType) {

            case zh_CN:
                title = "元宝充值失败";
                content = "由于" + reason + "原因，取消充值了 如要重新购买时，请点击充值按钮";
                confirm = "确定";
                break;
            case zh_HK:
            case zh_TW:
                title = "元寶充值失敗";
                content = "由於" + reason + "原因, 取消儲值了, 如要重新購買時,請點擊儲值按鈕";
                confirm = "確定";
                break;
            case ko_KR:
                title = "원보 충전 실패";
                content = "결제가 " + reason + "이유로 취소 되었습니다 재 구매를 원하실 경우 구매 버튼을 다시 눌러 주시기 바랍니다";
                confirm = "확인";
                break;
            default:
                break;
        }

        new AlertDialog.Builder(MainActivity.singleton)
                .setTitle(title)
                .setMessage(content).setPositiveButton(confirm, null).show();
    }

    /**
     * Declared native, so the library loaded by the app must provide it; the instance is passed
     * together with the code and payload.
     */
    public static native void sendGameMessage(ServiceProvider mPlatformInterface, int type,
            String message);

    /**
     * Runs the dispatch on the UI thread, so this method returns before the hook executes; type
     * and message are final so the anonymous Runnable can capture them, and a code with no case
     * does nothing.
     */
    public void handleGameMessage(final int type, final String message) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (type) {
                    case CM_DO_CUSTOM_EXIT:
                        customExit();
                        break;
                    case CM_LOGIN:
                        login();
                        break;
                    case CM_LOGOUT:
                        logout();
                        break;
                    case CM_ENTER_GAME_BBS:
                        showGameBBS();
                        break;
                    case CM_ENTER_USER_CENTER:
                        showUserCenter();
                        break;
                    case CM_RECHARGE:
                    {
                        // Expects
                        // serverId/charId/roleName/productId/rechargeType/serverName/account, for
                        // example "3/12/Hero/p01/1/S1/acc" calls recharge(3, 12, "Hero", "p01")
                        // with rechargeType 1; split drops trailing empty strings, so an empty
                        // account leaves six elements and ss[6] throws.
                        String[] ss = message.split("/");
                        rechargeType = Integer.parseInt(ss[4]);
                        serverName = ss[5];
                        sAccount = ss[6];
                        recharge(Integer.parseInt(ss[0]),
                                Integer.parseInt(ss[1]),
                                ss[2],
                                ss[3]);
                        break;
                    }
                    case CM_USER_ENTER_GAME: {
                        // Layout is charId/account/ticket/serverId with an optional fifth oem
                        // field; a non-numeric id throws NumberFormatException on the UI thread.
                        String[] ss = message.split("/");
                        userEnterGame(
                                Integer.parseInt(ss[0]),
                                ss[1],
                                ss[2],
                                Integer.parseInt(ss[3]));
                        // 第五项为 oem 时，按账号速配进入游戏
                        if(ss.length>=5){
                            userEnterGameWithAccount(
                                    Integer.parseInt(ss[0]),
                                    ss[1],ss[2],
                                    Integer.parseInt(ss[3]),
                                    ss[4]);
                        }

                    }
                    break;
                    case CM_USER_CREATE_CHAR: {
                        // Layout is serverId/accountId/roleName/realmId, with the first and last
                        // fields parsed as integers.
                        String[] ss = message.split("/");
                        userCreateChar(Integer.parseInt(ss[0]), ss[1], ss[2],
                                Integer.parseInt(ss[3]));
                    }
                    break;
                    case CM_LOGIN_BY_ACCOUNT_TYPE: {
                        loginByAccountType(message);
                    }
                    break;
                    case CM_NOTIFY_ACCOUNT_LOGOUT: {
                        notifyAccountLogout(message);
                    }
                    break;
                    case CM_CHAR_LEVEL_CHANGE: {
                        // Layout is serverId/realmId/oldLevel/newLevel/roleName; the role name is
                        // last, so only the four numeric fields are parsed.
                        String[] ss = message.split("/");
                        charLevelChange(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]),
                                Integer.parseInt(ss[2]),
                                Integer.parseInt(ss[3]), ss[4]);
                    }
                    break;
                    case CM_CHAR_VIP_LEVEL_CHANGE: {
                        // Layout is serverId/realmId/newVipLevel, all parsed as integers.
                        String[] ss = message.split("/");
                        charVipLevelChange(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]),
                                Integer.parseInt(ss[2]));
                    }
                    break;
                    case CM_INIT_GID_TYPE: {
                        // The message is an ordinal into GidType.values(), so "2" selects the
                        // third declared constant, and the mapping follows the declaration order;
                        // an out-of-range value throws ArrayIndexOutOfBoundsException.
                        MainActivity.singleton.m_GidType = MainActivity.GidType.values()[Integer
                                .parseInt(message)];
                    }
                    break;

                    case CM_RECHARGE_MONTH: {
                        // Same seven-field layout as CM_RECHARGE plus an eighth productType field,
                        // so the payload needs at least eight fields.
                        String[] ss = message.split("/");
                        rechargeType = Integer.parseInt(ss[4]);

                        serverName = ss[5];
                        sAccount = ss[6];
                        recharge(Integer.parseInt(ss[0]),
                                Integer.parseInt(ss[1]),
                                ss[2],
                                ss[3],
                                Integer.parseInt(ss[7]));
                    }
                    break;
                    case CM_CHAR_LEVEL_UP: {
                        String[] ss = message.split("/");
                        // Server and realm are passed on as strings without parsing; only the
                        // level is converted.
                        charLevelUp(ss[0], ss[1], Integer.parseInt(ss[2]));
                    }
                    break;
                    case CM_UPDATE_KAKAO_FRIEND: {
                        updateKakaoFriendInfo();
                    }
                    break;
                    case CM_UPDATE_KAKAO_APP_FRIEND: {
                        updateKakaoAppFriendInfo();
                    }
                    break;
                    case CM_SEND_GIFT: {
                        sendGift(message);
                    }
                    break;
                    case CM_SHOW_MESSAGE_BLOCKED: {
                        showMessageBlockedDlg();
                    }
                    break;
                    case CM_SEND_KAKAO_MSG: {
                        // The client type follows the last "/", so the text itself may contain "/".
                        int sep = message.lastIndexOf('/');
                        sendKakaoMsg(message.substring(0, sep), Integer.parseInt(message.substring(sep + 1)));
                    }
                    break;
                    case CM_UNREGISTER: {
                        unRegister();
                    }
                    break;
                    case CM_KAKAO_LOGOUT: {
                        logoutKakao();
                    }
                    break;
                    case CM_BIND_ACCOUNT_LOGIN: {
                        // The whole message is one integer, as it is for CM_PUSHSWITCH and
                        // CM_RECHARGESUCCESS below.
                        bindAccountLogin(Integer.parseInt(message));
                    }
                    break;
                    case CM_PUSHSWITCH: {
                        pushSwitch(Integer.parseInt(message));
                    }
                    break;
                    case CM_RECHARGESUCCESS: {
                        rechargeSuccess(Integer.parseInt(message));
                    }
                    break;
                }

            }
        });
    }

}
