/*
 * Shows a full-screen, non-cancelable dialog whose rounded panel, 90% of the screen width and 80%
 * of its height, stacks a title, a WebView with the policy text between two divider lines, and a
 * bottom row of reject and agree buttons. The constructor fixes the window flags and the panel
 * size. onCreate then builds the whole view tree in code and loads the given URL, or the bundled
 * asset page when none is given. Reject dismisses and finishes the host, so the Context must be an
 * Activity. Agree dismisses and then calls the OnAgreeListener, if one was supplied.
 */
package com.lanrinex.tdzmclient.sp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

@SuppressLint("NewApi")
public class PrivacyDialog extends Dialog {

    private static final String DIALOG_BG_COLOR = "#77445566";
    private static final String SPLIT_LINE_COLOR = "#507298";
    private static final String DIALOG_TITLE = "游戏用户协议和隐私政策";
    private static final String BUTTON_AGREE_BG_COLOR = "#cba565";
    private static final String BUTTON_AGREE_TX = "同意";
    private static final String BUTTON_REJECT_BG_COLOR = "#35556e";
    private static final String BUTTON_REJECT_TX = "拒绝";
    /**
     * Fallback page inside the APK's assets, loaded when the htmlUrl argument is null or empty.
     */
    private static final String FILE_URL = "file:///android_asset/nano_privacy_policy.html";
    /**
     * Corner radii and the title height are dp values converted with dpToPxInt; the text sizes go
     * to setTextSize(float), which reads them as sp.
     */
    private static final int BUTTON_CORNER_RADIUS = 8;
    private static final int DIALOG_CORNER_RADIUS = 8;
    private static final int BUTTON_TEXT_SIZE = 18;
    private static final int TITLE_TEXT_SIZE = 20;
    private static final int TITLE_HEIGHT = 50;
    private Context mContext;
    private String mHtmlUrl;
    private OnAgreeListener mAgreeListener;
    private int mWidth;
    private int mHeight;

    /**
     * Builds the dialog and shows it at once; the caller keeps no reference, so only the buttons
     * can close it.
     */
    public static void show(Context mContext, String htmlUrl, OnAgreeListener mAgreeListener) {
        PrivacyDialog mDialog = new PrivacyDialog(mContext, htmlUrl , mAgreeListener);
        mDialog.show();
    }

    public PrivacyDialog(Context mContext
            , String htmlUrl
            , OnAgreeListener mAgreeListener) {
        // The translucent fullscreen theme gives a window with no frame of its own, leaving the
        // drawn panel as the only visible surface.
        super(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.mContext = mContext;
        this.mHtmlUrl = htmlUrl ;
        this.mAgreeListener = mAgreeListener;
        // Back presses and outside taps cannot close it, so the user must pick agree or reject.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without this, the window would darken the host behind it; the panel's own background is
        // the only tint.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        getWindow().getDecorView()
                .setBackgroundColor(getColor(android.R.color.transparent));

        // Panel size in pixels, fixed at construction; for example, a 1080 x 2340 screen gives 972
        // x 1872 after the int cast truncates.
        mWidth = (int) (getScreenWidth(mContext) * 0.9);
        mHeight = (int) (getScreenHeight(mContext) * 0.8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //整个页面
        LinearLayout mRoot = new LinearLayout(this.mContext);
        // The root covers the whole screen and centers its one child, which is how the panel ends
        // up in the middle.
        ViewGroup.LayoutParams mRootPrams = new ViewGroup.LayoutParams(
                getScreenWidth(mContext)
                , getScreenHeight(mContext));
        mRoot.setGravity(Gravity.CENTER);

        //包含所有内容的基本布局
        RelativeLayout mContainerRootLay = new RelativeLayout(this.mContext);
        GradientDrawable mContainerRootLayDrawable = new GradientDrawable();
        mContainerRootLayDrawable.setCornerRadius(dpToPxInt(DIALOG_CORNER_RADIUS));
        mContainerRootLayDrawable.setColor(Color.parseColor(DIALOG_BG_COLOR));
        mContainerRootLay.setBackground(mContainerRootLayDrawable);
        ViewGroup.LayoutParams mContainerRootLayPrams = new ViewGroup.LayoutParams(
                mWidth
                , mHeight);

        //标题：游戏用户协议和隐私政策
        TextView lblTitleTx = new TextView(this.mContext);
        // Generated ids let the RelativeLayout rules below refer to the title and the button row;
        // they must be set before those rules read getId().
        int idTitleTx = View.generateViewId();
        lblTitleTx.setId(idTitleTx);
        RelativeLayout.LayoutParams mTitleTxPrams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , dpToPxInt(TITLE_HEIGHT));
        lblTitleTx.setGravity(Gravity.CENTER);
        lblTitleTx.setText(DIALOG_TITLE);
        lblTitleTx.setTextColor(getColor(android.R.color.white));
        lblTitleTx.setTextSize(TITLE_TEXT_SIZE);
        lblTitleTx.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        //按钮布局
        RelativeLayout mBtnGroupLay = new RelativeLayout(this.mContext);
        int idBtnGroupLay = View.generateViewId();
        mBtnGroupLay.setId(idBtnGroupLay);
        LayoutParams mBtnGroupLayPrams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pinning the button row to the bottom lets the WebView, placed ABOVE it, stretch between
        // the title and the buttons.
        mBtnGroupLayPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        //使得按钮左右间隔
        View mLblAmong = new View(this.mContext);
        int idAmong = View.generateViewId();
        mLblAmong.setId(idAmong);
        // A centered spacer 5 pixels wide, not dp, that both buttons are positioned against.
        RelativeLayout.LayoutParams mLblAmongLay = new RelativeLayout.LayoutParams(
                5
                , dpToPxInt(TITLE_HEIGHT));
        mLblAmongLay.addRule(RelativeLayout.CENTER_IN_PARENT);

        //左--拒绝按钮
        Button btnReject = new Button(this.mContext);
        LayoutParams mBtnRejectPrams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        // Aligns reject's right edge with the spacer's, and the 30dp right margin pulls it further
        // left; agree mirrors this with ALIGN_LEFT. At density 3 each margin is 90 px, so the gap
        // is 90 + 90 - 5 = 175 px.
        mBtnRejectPrams.addRule(RelativeLayout.ALIGN_RIGHT, idAmong);
        mBtnRejectPrams.setMargins(0, dpToPxInt(5), dpToPxInt(30), dpToPxInt(5));
        GradientDrawable mRejectDrawable = new GradientDrawable();
        mRejectDrawable.setCornerRadius(dpToPxInt(BUTTON_CORNER_RADIUS));
        mRejectDrawable.setColor(Color.parseColor(BUTTON_REJECT_BG_COLOR));
        btnReject.setBackground(mRejectDrawable);
        btnReject.setPadding(dpToPxInt(40), dpToPxInt(10), dpToPxInt(40), dpToPxInt(10));
        btnReject.setText(BUTTON_REJECT_TX);
        btnReject.setTextSize(BUTTON_TEXT_SIZE);
        btnReject.setTextColor(getColor(android.R.color.white));
        btnReject.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        //右--同意按钮
        Button btnAgree = new Button(this.mContext);
        LayoutParams mBtnAgreePrams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        mBtnAgreePrams.addRule(RelativeLayout.ALIGN_LEFT, idAmong);
        mBtnAgreePrams.setMargins(dpToPxInt(30), dpToPxInt(5), 0, dpToPxInt(5));
        GradientDrawable mAgreeDrawable = new GradientDrawable();
        mAgreeDrawable.setCornerRadius(dpToPxInt(BUTTON_CORNER_RADIUS));
        mAgreeDrawable.setColor(Color.parseColor(BUTTON_AGREE_BG_COLOR));
        btnAgree.setBackground(mAgreeDrawable);
        btnAgree.setPadding(dpToPxInt(40), dpToPxInt(10), dpToPxInt(40), dpToPxInt(10));
        btnAgree.setText(BUTTON_AGREE_TX);
        btnAgree.setTextSize(BUTTON_TEXT_SIZE);
        btnAgree.setTextColor(getColor(android.R.color.white));
        btnAgree.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        //控件父子关系
        mBtnGroupLay.addView(mLblAmong,mLblAmongLay);
        mBtnGroupLay.addView(btnReject,mBtnRejectPrams);
        mBtnGroupLay.addView(btnAgree,mBtnAgreePrams);

        //显示文本的WebView
        WebView mWebView = new WebView(this.mContext);
        RelativeLayout.LayoutParams mWebviewLayParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        // Both rules constrain the MATCH_PARENT height, so the WebView fills only the space
        // between the title and the buttons.
        mWebviewLayParams.addRule(RelativeLayout.ABOVE, mBtnGroupLay.getId());
        mWebviewLayParams.addRule(RelativeLayout.BELOW, lblTitleTx.getId());
        mWebView.setBackgroundColor(getColor(android.R.color.transparent));

        //水平线1
        View mHSplit1 = new View(this.mContext);
        // Dividers are 1 pixel tall at any density and inset 20dp on each side.
        RelativeLayout.LayoutParams mHSplit1Prams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , 1);
        mHSplit1.setBackgroundColor(Color.parseColor(SPLIT_LINE_COLOR));
        mHSplit1Prams.setMargins(dpToPxInt(20), 0, dpToPxInt(20), 0);
        mHSplit1Prams.addRule(RelativeLayout.BELOW,lblTitleTx.getId());

        //水平线2
        View mHSplit2 = new View(this.mContext);
        RelativeLayout.LayoutParams mHSplit2Prams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , 1);
        mHSplit2.setBackgroundColor(Color.parseColor(SPLIT_LINE_COLOR));
        mHSplit2Prams.setMargins(dpToPxInt(20), 0, dpToPxInt(20), 0);
        // The second divider sits directly above the button row, mirroring the first one below the
        // title.
        mHSplit2Prams.addRule(RelativeLayout.ABOVE,mBtnGroupLay.getId());

        //控件父子布局
        mContainerRootLay.addView(lblTitleTx,mTitleTxPrams);
        mContainerRootLay.addView(mBtnGroupLay,mBtnGroupLayPrams);// 添加下面的分层
        mContainerRootLay.addView(mWebView,mWebviewLayParams);
        // Children added later draw on top, so the dividers added after the WebView stay visible
        // over its edges.
        mContainerRootLay.addView(mHSplit1,mHSplit1Prams);
        mContainerRootLay.addView(mHSplit2,mHSplit2Prams);
        mRoot.addView(mContainerRootLay,mContainerRootLayPrams);
        setContentView(mRoot, mRootPrams);

        // 显示 文本
        mWebView.setWebViewClient(mWebViewClient);
        if(TextUtils.isEmpty(mHtmlUrl)){
            mWebView.loadUrl(FILE_URL);
        }else{
            mWebView.loadUrl(mHtmlUrl);
        }

        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss first, then finish the host; a Context that is not an Activity makes the
                // cast throw ClassCastException.
                dismiss();
                ((Activity) mContext).finish();
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onAgree runs; with a null listener, agreeing only
                // closes the dialog and nothing is recorded here.
                dismiss();
                if (mAgreeListener != null) {
                    mAgreeListener.onAgree();
                }
            }
        });
    }

    protected WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation loads in this same WebView, and returning true marks the click as
            // handled, so the URL is not loaded a second time.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {}

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // A certificate error cancels the load, so such a page stays blank instead of being
            // shown.
            handler.cancel();
        };
    };

    /**
     * Rounds dp to pixels as value times density plus 0.5, truncated; for example, 8dp at density
     * 2.75 is 22.5, giving 22.
     */
    private int dpToPxInt(float value) {
        return (int) (value
                * mContext.getResources().getDisplayMetrics().density
                + 0.5f);
    }

    private int getColor(int colorId) {
        return mContext.getResources().getColor(colorId);
    }


    /**
     * 回调
     */
    // 回调接口
    public interface OnAgreeListener {
        public void onAgree();
    }

    /**
     * Any failure reading the metrics returns 0 rather than throwing, and getScreenHeight does the
     * same, which makes the panel 0 pixels in that direction.
     */
    public static int getScreenWidth(Context context) {
        try {
            return context.getResources().getDisplayMetrics().widthPixels;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getScreenHeight(Context context) {
        try {
            return context.getResources().getDisplayMetrics().heightPixels;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }
}
