/*
 * Hosts the game's native client inside an Android activity and lets other code attach callbacks
 * to the activity's lifecycle and input events. onCreate loads app metadata into the native layer
 * through applicationSetParam, derives m_GidType from the "language" entry and passes it to the
 * resource-pack manager, update view and updater. setupInitializer runs the read-only disk install
 * before the base class's init steps and the version update after them. Every handler list is a
 * Vector walked in registration order, with each callback's exceptions printed and swallowed so
 * one failing callback does not stop the rest.
 */
package com.lanrinex.tdzmclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.lanrinex.sg2d.android.GLESView;
import com.lanrinex.sg2d.android.SG2DActivity;
import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.tdzmclient.update.VersionUpdate;
import com.lanrinex.tdzmclient.update.VersionUpdateView;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Every handler list and map below is null until onCreate runs, so any register call made before
 * onCreate throws NullPointerException.
 */
public class MainActivity extends SG2DActivity {

    private final static String TAG = "MainActivity";
    public static final String type = "";

    /**
     * Keys for the Runnable handler map. Only Start, Restart, Stop, Destory, Pause, Resume and
     * OnBackPressed are ever registered or read here; the other constants are never used as keys.
     */
    public enum HandlerType {
        typeCreate,
        typePause,
        typeResume,
        typeStart,
        typeStop,
        typeDestory,
        typeNewIntent,
        typeFocusChanged,
        typeOnBackPressed,
        typeRestart,
        typeKeyEvent,
        typeMotionEvent
    }

    /**
     * Set in prepareAppParams from the manifest "language" entry; it stays null when that entry
     * matches none of the six known codes.
     */
    public GidType m_GidType;
    private RespackManager mRespackManager;
    private VersionUpdate mUpdater;
    private VersionUpdateView mUpdateView;
    public boolean updateEnabled = true;

    /**
     * Lazily filled: a key gets its Vector on the first register call for that type, so lifecycle
     * methods must check containsKey before reading.
     */
    private Map<HandlerType, Vector<Runnable>> mRunnableHandlers;

    /**
     * The "Pre" lists run before the superclass's handling of the same event, and the plain lists
     * run after it.
     */
    private Vector<ActivityResultHandler> mActivityResultHandlers;
    private Vector<SaveInstanceStateHandler> mSaveInstanceHandlers;
    private Vector<NewIntentHandler> mNewIntentHandlers;
    private Vector<WindowFocusChangedHandler> mWindowFocusChangedHandlers;
    private Vector<ConfigurationChangedHandler> mConfigurationChangedHandlers;
    private Vector<ActivityCreateHandler> mActivityCreateHandlers;
    private Vector<NewIntentHandler> mPreNewIntentHandlers;
    private Vector<ActivityResultHandler> mPreActivityResultHandlers;
    private Vector<KeyEventHandler> mKeyEventHandlers;
    private Vector<MotionEventHandler> mMotionEventHandlers;

    public MainActivity() {
        super();
    }
    /**
     * Holds the first instance created; later instances never replace it.
     */
    public static MainActivity singleton = null;
    static{
        // Loads the native library when the class is first loaded, before any instance exists, so
        // the native methods declared below can be bound.
        System.loadLibrary("tdzmClient");
    }

    /**
     * Native hook asked on back press; a true result means the native side took the exit, so
     * onBackPressed does nothing more.
     */
    public static native boolean applicationDoCustomExit(String param);
    /**
     * Passes one key/value string pair into the native application, as used by prepareAppParams.
     */
    public static native void applicationSetParam(String key, String value);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Started before super.onCreate so the crash reporter is active during the base class's
        // setup.
        initBuglySDK();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The base class is given a sensor-landscape orientation and a true flag whose meaning
        // lies in SG2DActivity.
        super.onCreate(savedInstanceState, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, true);

        mRespackManager = new RespackManager(this);
        mUpdateView = new VersionUpdateView(this);
        mUpdater = new VersionUpdate(this, mRespackManager, mUpdateView);

        // All lists must exist before prepareAppParams and the create-handler loop run, and before
        // any register method is called.
        mRunnableHandlers = new HashMap<HandlerType, Vector<Runnable>>();
        mActivityResultHandlers = new Vector<ActivityResultHandler>();
        mSaveInstanceHandlers  = new Vector<SaveInstanceStateHandler>();
        mNewIntentHandlers  = new Vector<NewIntentHandler>();
        mWindowFocusChangedHandlers  = new Vector<WindowFocusChangedHandler>();
        mConfigurationChangedHandlers  = new Vector<ConfigurationChangedHandler>();
        mActivityCreateHandlers  = new Vector<ActivityCreateHandler>();
        mPreNewIntentHandlers  = new Vector<NewIntentHandler>();
        mPreActivityResultHandlers  = new Vector<ActivityResultHandler>();
        mKeyEventHandlers  = new Vector<KeyEventHandler>();
        mMotionEventHandlers  = new Vector<MotionEventHandler>();

        // Keeps the first activity instance as the static singleton; a recreated activity leaves
        // the old reference in place.
        if(singleton == null) {
            singleton = this;
        }

        // Must run before the three setGidType calls, because it is what assigns m_GidType; if the
        // language entry is unmatched they receive null.
        prepareAppParams();
        mRespackManager.setGidType(m_GidType);
        mUpdateView.setGidType(m_GidType);
        mUpdater.setGidType(m_GidType);

        // The list was created empty a few lines above, so only handlers added between its
        // creation and this loop are called. The loop rereads size() each pass, so a handler that
        // registers another causes that one to run too.
        for (int i = 0; i < mActivityCreateHandlers.size(); ++i) {
            try {
                mActivityCreateHandlers.get(i).onResult(savedInstanceState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setupInitializer(SG2DAppIniter initer) {
        // Added before super.setupInitializer, so the read-only disk install is queued ahead of
        // the base class's own init steps.
        initer.addInitializer(new SG2DAppIniter.InitTerm() {
            @Override
            public void run() {
                // Here "this" is the anonymous InitTerm, not the activity; the term is handed on
                // to installReadOnlyDisk.
                prepareReadOnlyDisk(this);
            }
        });
        // Lets SG2DActivity add its own terms between the disk install and the update step.
        super.setupInitializer(initer);
        // Queued last, so the updater starts only after the disk install and the base class's
        // terms.
        initer.addInitializer(new SG2DAppIniter.InitTerm() {
            @Override
            public void run() {
                if (updateEnabled) {
                    mUpdater.start();
                }
                // Called whether or not the update was started, so turning off updateEnabled never
                // blocks initialization.
                complete();
            }
        });
    }

    /**
     * Return true to mark a key event as consumed; the activity then skips its default dispatch.
     */
    public interface KeyEventHandler {
        boolean dispatchKeyEvent(KeyEvent event);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every handler is called even after one returns true, so several handlers can react to
        // the same key event. A handler that throws counts as not having handled it.
        boolean handled = false;
        for (int i = 0; i < mKeyEventHandlers.size(); ++i) {
            try {
                if (mKeyEventHandlers.get(i).dispatchKeyEvent(event))
                    handled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The event reaches super only when no handler returned true; with no handlers registered
        // it always does.
        if (handled)
            return true;
        return super.dispatchKeyEvent(event);
    }

    public interface MotionEventHandler {
        boolean dispatchGenericMotionEvent(MotionEvent event);
    }
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Same scheme as key events: all handlers run, and any true result stops the default
        // dispatch.
        boolean handled = false;
        for (int i = 0; i < mMotionEventHandlers.size(); ++i) {
            try {
                if (mMotionEventHandlers.get(i).dispatchGenericMotionEvent(event))
                    handled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (handled)
            return true;
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Routes base-class error reports to a dialog whose only button exits the process.
     */
    @Override
    public void reportError(String title, String message) {
        showErrorAndDown(title, message);
    }

    /**
     * The callback interfaces below each match the signature of the activity method that calls
     * them.
     */
    public interface ActivityResultHandler {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface SaveInstanceStateHandler {
        void onSaveInstanceState(Bundle outState);
    }

    public interface NewIntentHandler {
        void onNewIntent(Intent intent);
    }

    public interface WindowFocusChangedHandler {
        void onWindowFocusChanged(boolean hasFocus);
    }

    public interface ConfigurationChangedHandler {
        void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * Receives the same Bundle as onCreate, which is null on a fresh start.
     */
    public interface ActivityCreateHandler {
        void onResult(Bundle savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause handlers run after super.onPause, so the base class has already paused when they
        // run.
        if (true == mRunnableHandlers.containsKey(HandlerType.typePause)) {
            for (int i = 0; i < mRunnableHandlers.get(HandlerType.typePause).size(); ++i) {
                try {
                    mRunnableHandlers.get(HandlerType.typePause).get(i).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // All focus handlers get the same flag after the base class has handled the change.
        for (int i = 0; i < mWindowFocusChangedHandlers.size(); ++i) {
            try {
                mWindowFocusChangedHandlers.get(i).onWindowFocusChanged(hasFocus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (true == mRunnableHandlers.containsKey(HandlerType.typeResume)) {
            for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeResume).size(); ++i) {
                try {
                    mRunnableHandlers.get(HandlerType.typeResume).get(i).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pre handlers see the result before SG2DActivity processes it; post handlers below run
        // after it.
        for (int i = 0; i < mPreActivityResultHandlers.size(); ++i) {
            try {
                mPreActivityResultHandlers.get(i).onResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        for (int i = 0; i < mActivityResultHandlers.size(); ++i) {
            try {
                mActivityResultHandlers.get(i).onResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Handlers write into outState after super has stored its own state, so keys they reuse
        // overwrite the base class's values.
        for (int i = 0; i < mSaveInstanceHandlers.size(); ++i) {
            try {
                mSaveInstanceHandlers.get(i).onSaveInstanceState(outState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Mirrors onActivityResult: pre handlers run before super.onNewIntent and post handlers
        // after it.
        for (int i = 0; i < mPreNewIntentHandlers.size(); ++i) {
            try {
                mPreNewIntentHandlers.get(i).onNewIntent(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onNewIntent(intent);
        for (int i = 0; i < mNewIntentHandlers.size(); ++i) {
            try {
                mNewIntentHandlers.get(i).onNewIntent(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (true == mRunnableHandlers.containsKey(HandlerType.typeStart)) {
            for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeStart).size(); ++i) {
                try {
                    mRunnableHandlers.get(HandlerType.typeStart).get(i).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (true == mRunnableHandlers.containsKey(HandlerType.typeRestart)) {
            for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeRestart).size(); ++i) {
                try {
                    mRunnableHandlers.get(HandlerType.typeRestart).get(i).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (true == mRunnableHandlers.containsKey(HandlerType.typeStop)) {
            for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeStop).size(); ++i) {
                try {
                    mRunnableHandlers.get(HandlerType.typeStop).get(i).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroy handlers run after super.onDestroy, and they are the last code run before the
        // process is ended below.
        if (true == mRunnableHandlers.containsKey(HandlerType.typeDestory)) {
            for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeDestory).size(); ++i) {
                try {
                    mRunnableHandlers.get(HandlerType.typeDestory).get(i).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Ends the whole process whenever the activity is destroyed, so no state survives into a
        // new instance.
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // cApplication is read from the base class; when it is 0 the back key keeps its default
        // behaviour.
        if (cApplication != 0) {
            // A back press that hides the soft keyboard is consumed and goes no further.
            if (glView.checkHideKeyBoard()) {
                return;
            }
            // Passing null asks the native side whether it handles exit itself; only a false
            // result leads to the callbacks or the dialog.
            if (!applicationDoCustomExit(null)) {
                //1.检查有没有注册的OnBackPressed回调函数,如果有,调用后忽略backpress事件
                if (true == mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed)) {
                    // Any registered back handler replaces the quit dialog entirely; the handlers
                    // decide themselves whether to finish.
                    for (int i = 0; i < mRunnableHandlers.get(HandlerType.typeOnBackPressed).size(); ++i) {
                        try {
                            mRunnableHandlers.get(HandlerType.typeOnBackPressed).get(i).run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //2.若无回调函数,按back键问确认退出对话框
                else {
                    String quit = "";
                    String desire_quit = "";
                    String sure = "";
                    String cancel = "";
                    // A null m_GidType maps to gtEnd so the switch cannot fail on null; gtEnd and
                    // en_AS both fall to the English default.
                    switch (m_GidType == null ? GidType.gtEnd : m_GidType) {
                        case zh_CN:
                            quit = "退出";
                            desire_quit = "确定要退出游戏吗？";
                            sure = "确定";
                            cancel = "取消";
                            break;
                        case zh_HK:
                            quit = "退出";
                            desire_quit = "確定要退出遊戲嗎？";
                            sure = "確定";
                            cancel = "取消";
                            break;
                        case zh_TW:
                            quit = "退出";
                            desire_quit = "確定要退出遊戲嗎？";
                            sure = "確定";
                            cancel = "取消";
                            break;
                        case ko_KR:
                            quit = "종료";
                            desire_quit = "정말로 게임을 종료하시겠습니까?";
                            sure = "확인";
                            cancel = "취소";
                            break;
                        case vn_VN:
                            quit = "bỏ";
                            desire_quit = "Chắc chắn rằng bạn muốn bỏ cuộc chơi?";
                            sure = "xác định";
                            cancel = "hủy bỏ";
                            break;
                        default:
                            quit = "Quit";
                            desire_quit = "Sure to quit the game?";
                            sure = "Quit";
                            cancel = "Cancel";
                            break;
                    }
                    // Cancel only closes the dialog; a null listener needs no action.
                    new AlertDialog.Builder(this)
                            .setTitle(quit)
                            .setMessage(desire_quit)
                            .setPositiveButton(sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // finish leads to onDestroy, which then ends the process.
                                    finish();
                                }
                            })
                            .setNegativeButton(cancel, null)
                            .show();
                }
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Only handlers added during the create-handler window in onCreate are called; later additions
     * are never invoked.
     */
    public void registerActivityCreateHandler(ActivityCreateHandler acHandler) {
        mActivityCreateHandlers.add(acHandler);
    }

    /**
     * Each register method of this form creates the Vector on the first call for its type.
     * Registering the same Runnable twice makes it run twice, and there is no way to remove one.
     */
    public void registerStartHandler(Runnable runHandler) {
        if (true == mRunnableHandlers.containsKey(HandlerType.typeStart)) {
            mRunnableHandlers.get(HandlerType.typeStart).add(runHandler);
        } else {
            Vector<Runnable> handlers = new Vector<Runnable>();
            handlers.add(runHandler);
            mRunnableHandlers.put(HandlerType.typeStart, handlers);
        }
    }

    public void registerRestartHandler(Runnable runHandler) {
        if (true == mRunnableHandlers.containsKey(HandlerType.typeRestart)) {
            mRunnableHandlers.get(HandlerType.typeRestart).add(runHandler);
        } else {
            Vector<Runnable> handlers = new Vector<Runnable>();
            handlers.add(runHandler);
            mRunnableHandlers.put(HandlerType.typeRestart, handlers);
        }
    }

    public void registerStopHandler(Runnable runHandler) {
        if (true == mRunnableHandlers.containsKey(HandlerType.typeStop)) {
            mRunnableHandlers.get(HandlerType.typeStop).add(runHandler);
        } else {
            Vector<Runnable> handlers = new Vector<Runnable>();
            handlers.add(runHandler);
            mRunnableHandlers.put(HandlerType.typeStop, handlers);
        }
    }

    public void registerDestroyHandler(Runnable runHandler) {
        if (true == mRunnableHandlers.containsKey(HandlerType.typeDestory)) {
            mRunnableHandlers.get(HandlerType.typeDestory).add(runHandler);
        } else {
            Vector<Runnable> handlers = new Vector<Runnable>();
            handlers.add(runHandler);
            mRunnableHandlers.put(HandlerType.typeDestory, handlers);
        }
    }

    public void registerPauseHandler(Runnable runHandler) {
        if (true == mRunnableHandlers.containsKey(HandlerType.typePause)) {
            mRunnableHandlers.get(HandlerType.typePause).add(runHandler);
        } else {
            Vector<Runnable> handlers = new Vector<Runnable>();
            handlers.add(runHandler);
            mRunnableHandlers.put(HandlerType.typePause, handlers);
        }
    }

    public void registerResumeHandler(Runnable runHandler) {
        if (true == mRunnableHandlers.containsKey(HandlerType.typeResume)) {
            mRunnableHandlers.get(HandlerType.typeResume).add(runHandler);
        } else {
            Vector<Runnable> handlers = new Vector<Runnable>();
            handlers.add(runHandler);
            mRunnableHandlers.put(HandlerType.typeResume, handlers);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (int i = 0; i < mConfigurationChangedHandlers.size(); ++i) {
            try {
                mConfigurationChangedHandlers.get(i).onConfigurationChanged(newConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void registerConfigurationChanged(ConfigurationChangedHandler callback) {
        mConfigurationChangedHandlers.add(callback);
    }

    public void registerOnBackPressedHandler(Runnable runHandler) {
        if (true == mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed)) {
            mRunnableHandlers.get(HandlerType.typeOnBackPressed).add(runHandler);
        } else {
            Vector<Runnable> handlers = new Vector<Runnable>();
            handlers.add(runHandler);
            mRunnableHandlers.put(HandlerType.typeOnBackPressed, handlers);
        }
    }

    public void registerWindowFocusChanged(WindowFocusChangedHandler callback) {
        mWindowFocusChangedHandlers.add(callback);
    }

    public void registerActivityResultHandler(ActivityResultHandler handler) {
        mActivityResultHandlers.add(handler);
    }

    public void registerPreActivityResultHandler(ActivityResultHandler handler) {
        mPreActivityResultHandlers.add(handler);
    }

    public void registerKeyEventHandler(KeyEventHandler handler) {
        mKeyEventHandlers.add(handler);
    }

    public void registerMotionEventHandler(MotionEventHandler handler) {
        mMotionEventHandlers.add(handler);
    };

    public void registerSaveInstanceStateHandler(SaveInstanceStateHandler handler) {
        mSaveInstanceHandlers.add(handler);
    }

    public void registerNewIntentHandler(NewIntentHandler handler) {
        mNewIntentHandlers.add(handler);
    }

    public void registerPreNewIntentHandler(NewIntentHandler handler) {
        mPreNewIntentHandlers.add(handler);
    }

    /**
     * Runs as the first init term; the term is passed on so installReadOnlyDisk receives it for
     * the install.
     */
    private void prepareReadOnlyDisk(final SG2DAppIniter.InitTerm initTerm) {
        final String installLocation = mRespackManager.getReadOnlyDiskInstallLocation();
        if (installLocation == null) {
            // A null install location means no usable location was found; throwing Error rather
            // than Exception keeps ordinary catch blocks from absorbing it.
            throw new Error("可用空间不足，请清理系统空间后重新开启程序！");
        }

        mRespackManager.installReadOnlyDisk(installLocation, initTerm);
    }

    /**
     * The language codes read from the manifest; gtEnd is never assigned and serves only as the
     * null fallback in onBackPressed.
     */
    public enum GidType {
        zh_CN,
        zh_TW,
        zh_HK,
        ko_KR,
        vn_VN,
        en_AS,
        gtEnd,
        ;
    }
    /**
     * Reads the location again on its own; it may be null here, and that null is forwarded to the
     * native layer unchanged.
     */
    private void prepareAppParams() {
        final String installLocation = mRespackManager.getReadOnlyDiskInstallLocation();

        final PackageManager pm = getPackageManager();
        try {
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Each manifest meta-data value is forwarded under the same key name; an absent key
            // gives null from getString.
            applicationSetParam("readOnlyDisk", installLocation);
            applicationSetParam("language", applicationInfo.metaData.getString("language"));
            applicationSetParam("resourceURL", applicationInfo.metaData.getString("resourceURL"));
            applicationSetParam("resourceBackupURL", applicationInfo.metaData.getString("resourceBackupURL"));
            applicationSetParam("serverListFile", applicationInfo.metaData.getString("serverListFile"));
            applicationSetParam("spid", applicationInfo.metaData.getString("spid"));
            applicationSetParam("rechargeid", applicationInfo.metaData.getString("rechargeid"));
            applicationSetParam("spLogo", applicationInfo.metaData.getString("spLogo"));

            final PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            applicationSetParam("verName", packageInfo.versionName);
            // Only whether the "useAndroidEdit" entry is present matters; any string value, even
            // "false", turns it on.
            GLESView.UseAndroidEdit = applicationInfo.metaData.getString("useAndroidEdit") != null;
            String language = applicationInfo.metaData.getString("language");
            // Comparison ignores case, so "ZH-cn" selects zh_CN; a value outside the six codes
            // leaves m_GidType unchanged.
            if(language.equalsIgnoreCase("zh-CN")) {
                m_GidType = GidType.zh_CN;
            } else if(language.equalsIgnoreCase("zh-TW")) {
                m_GidType = GidType.zh_TW;
            } else if(language.equalsIgnoreCase("zh-HK")) {
                m_GidType = GidType.zh_HK;
            } else if(language.equalsIgnoreCase("ko-KR")) {
                m_GidType = GidType.ko_KR;
            } else if(language.equalsIgnoreCase("vn-VN")) {
                m_GidType = GidType.vn_VN;
            } else if(language.equalsIgnoreCase("en-AS")) {
                m_GidType = GidType.en_AS;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package record shows a dialog whose button exits the process.
            showErrorAndDown("ERROR BI", e.getMessage());
        }
    }

    /**
     * Unlike the back dialog's default, an unknown or null m_GidType yields the simplified Chinese
     * text, not English.
     */
    public String getConfirmText() {
        if(m_GidType == GidType.zh_CN)
            return "确定";
        else if(m_GidType == GidType.zh_TW)
            return "確定";
        else if(m_GidType == GidType.zh_HK)
            return "確定";
        else if(m_GidType == GidType.ko_KR)
            return "결정";
        else if(m_GidType == GidType.vn_VN)
            return "xác định";
        else if(m_GidType == GidType.en_AS)
            return "Confirm";
        else
            return "确定";
    }

    /**
     * The dialog has a single button and no cancel path in code; its button ends the process.
     */
    private void showErrorAndDown(final String title, final String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getConfirmText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exits at once rather than finishing the activity, so no lifecycle
                        // handlers run.
                        System.exit(0);
                    }
                })
                .show();
    }

    /**
     * Sets up crash reporting with a strategy that decides whether this process may upload
     * reports.
     */
    private void initBuglySDK() {
        final String packageName = getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        // Only the main process uploads crash reports
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // The false argument is CrashReport's debug switch, so debug logging stays off.
        CrashReport.initCrashReport(getApplicationContext(),
                "YOUR_BUGLY_APP_ID",
                false,
                strategy);
    }

    /**
     * Returns the process name of pid, or null if the file cannot be read or is empty, since
     * readLine returns null at end of file.
     */
    private String getProcessName(int pid) {
        String processName = null;
        BufferedReader reader = null;
        try {
            // /proc/<pid>/cmdline holds the command line with NUL separators and no newline, so
            // readLine returns the whole content.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // trim strips every character up to U+0020, which includes the trailing NUL,
                // turning "com.lanrinex.tdzmclient\0" into the plain package name that
                // initBuglySDK compares against.
                processName = processName.trim();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // The value is null for an unreadable file; initBuglySDK treats that null as the main
        // process.
        return processName;
    }
}
