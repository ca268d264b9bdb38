/*
 * An overlay view that walks the user through an app update: it asks whether to update, shows
 * download progress, then offers a tap to install. onFoundNewVersion shows a dialog and blocks the
 * calling thread until the user picks a button. onDownloadStart resets the byte counts and
 * attaches the view, onDownloadProgress updates them, and onDownloadComplete stores the local file
 * path. That path, held in mWaitInstallAPK, decides whether onDraw shows progress or an install
 * prompt, and whether a touch starts VersionUpdate.installAPK. Every visible string is picked from
 * m_GidType, so setGidType should be called before any callback.
 */
package com.lanrinex.tdzmclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.UIThreadSynter;

/**
 * Listener callbacks only store fields and request redraws with postInvalidate or runOnUiThread,
 * so a download thread can call them.
 */
public class VersionUpdateView extends View implements VersionUpdateListener {

	private Activity mActivity;
	private Paint mPaint;
	private float mFontOffsetY;
	private long mBytesLoaded;
	private long mBytesTotal;
	/**
	 * Null while downloading; once set to the downloaded file's path, the view switches to install
	 * mode in both onDraw and onTouchEvent.
	 */
	private String mWaitInstallAPK = null;

	/**
	 * Fixed 260x50 box that sets the layout size, the background rectangle and the width used to
	 * center the text.
	 */
	private static final RectF ViewBounds = new RectF(0, 0, 260, 50);

    /**
     * Stays null until setGidType is called, and then every text getter falls through to its final
     * else branch.
     */
    public MainActivity.GidType m_GidType;

	public VersionUpdateView(Activity activity) {
		super(activity);
		mActivity = activity;
	}

    public void setGidType(MainActivity.GidType gidType) {
        m_GidType = gidType;
    }

    /**
     * Posted to the UI thread because the caller may be a download thread, and the getParent check
     * keeps repeated calls from adding the view twice.
     */
    public void show() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getParent() == null) {
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.type = WindowManager.LayoutParams.TYPE_PHONE;
					lp.format = PixelFormat.RGBA_8888;
					lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
					lp.gravity = Gravity.LEFT | Gravity.TOP;
					lp.x = lp.y = 0;
					lp.width = (int)ViewBounds.width();
					lp.height = (int)ViewBounds.height();
					
					mActivity.addContentView(VersionUpdateView.this, lp);
				}
			}
		});
	}

	/**
	 * Each text getter below compares m_GidType against the same locales in the same order, and
	 * any value not listed falls back to the zh_CN wording.
	 */
	public String getInstallText() {
		if (m_GidType == MainActivity.GidType.zh_CN)
		{
			return "点击安装更新";
		} else if (m_GidType == MainActivity.GidType.zh_TW)
		{
			return "點擊安裝更新";
		} else if (m_GidType == MainActivity.GidType.zh_HK)
		{
			return "點擊安裝更新";
		} else if (m_GidType == MainActivity.GidType.ko_KR)
		{
			return "업데이트에게 설치를 클릭";
		} else if (m_GidType == MainActivity.GidType.vn_VN)
		{
			return "Nhấp vào Cài đặt cập nhật";
		} else if (m_GidType == MainActivity.GidType.en_AS)
		{
			return "Click to install updates";
		} else
		{
			return "点击安装更新";
		}
	}

	public String getDownLoadText() {
		if (m_GidType == MainActivity.GidType.zh_CN)
		{
			return "下载更新";
		} else if (m_GidType == MainActivity.GidType.zh_TW)
		{
			return "下載更新";
		} else if (m_GidType == MainActivity.GidType.zh_HK)
		{
			return "下載更新";
		} else if (m_GidType == MainActivity.GidType.ko_KR)
		{
			return "업데이트 다운로드";
		} else if (m_GidType == MainActivity.GidType.vn_VN)
		{
			return "tải về các bản cập nhật";
		} else if (m_GidType == MainActivity.GidType.en_AS)
		{
			return "Download Updates";
		} else
		{
			return "下载更新";
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The Paint is built on the first draw and then reused.
		if (mPaint == null) {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setTextSize(20);
			Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
			// Half the line height minus the descent is the distance from the text's vertical
			// center to its baseline. For example, top -20 and bottom 5 give 25 / 2 - 5 = 7.5, so
			// baseline 24 + 7.5 centers the text near y = 24.
			mFontOffsetY = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
		}
		mPaint.setStyle(Paint.Style.FILL);

		// Translucent black background, alpha 0xc0.
		mPaint.setColor(0xc0000000);
		canvas.drawRoundRect(ViewBounds, 4, 4, mPaint);

		String text;
		if (mWaitInstallAPK != null) {
			text = getInstallText();
			mPaint.setColor(Color.GREEN);
		} else {
			text = getDownLoadText();
			text += sizeToStr(mBytesLoaded);
			text += "/";
			text += sizeToStr(mBytesTotal);
			text += "(";
			// Integer percentage. For example, 512000 of 2048000 bytes gives 25, so with sizeToStr
			// the label reads "...500K/1M(25%)".
			text += String.valueOf(mBytesLoaded * 100 / mBytesTotal);
			text += "%)";
			mPaint.setColor(Color.WHITE);
		}
		// Centers the text horizontally, with x = (260 - text width) / 2.
		canvas.drawText(text, (ViewBounds.width() - mPaint.measureText(text)) / 2, 24 + mFontOffsetY, mPaint);
	}

	public String getUpdateTitle() {
		if (m_GidType == MainActivity.GidType.zh_CN)
		{
			return "游戏更新";
		} else if (m_GidType == MainActivity.GidType.zh_TW)
		{
			return "遊戲更新";
		} else if (m_GidType == MainActivity.GidType.zh_HK)
		{
			return "遊戲更新";
		} else if (m_GidType == MainActivity.GidType.ko_KR)
		{
			return "게임 업데이트";
		} else if (m_GidType == MainActivity.GidType.vn_VN)
		{
			return "trò chơi cập nhật";
		} else if (m_GidType == MainActivity.GidType.en_AS)
		{
			return "Game Updates";
		} else
		{
			return "游戏更新";
		}
	}

	public String getGameUpdateContent() {
		if (m_GidType == MainActivity.GidType.zh_CN)
		{
			return "若自动安装不成功，请手动安装SD卡中";
		} else if (m_GidType == MainActivity.GidType.zh_TW)
		{
			return "若自動安裝不成功，請手動安裝SD卡中";
		} else if (m_GidType == MainActivity.GidType.zh_HK)
		{
			return "若自動安裝不成功，請手動安裝SD卡中";
		} else if (m_GidType == MainActivity.GidType.ko_KR)
		{
			return "자동 설치에 실패하면, 수동 SD 카드보기 설치";
		} else if (m_GidType == MainActivity.GidType.vn_VN)
		{
			return "Nếu việc cài đặt tự động không thành công, tự cài đặt các thẻ SD";
		} else if (m_GidType == MainActivity.GidType.en_AS)
		{
			return "If the automatic installation is unsuccessful, manually install the SD card";
		} else
		{
			return "若自动安装不成功，请手动安装SD卡中";
		}
	}

	public String getConfirmText() {
		if (m_GidType == MainActivity.GidType.zh_CN)
		{
			return "确定";
		} else if (m_GidType == MainActivity.GidType.zh_TW)
		{
			return "確定";
		} else if (m_GidType == MainActivity.GidType.zh_HK)
		{
			return "確定";
		} else if (m_GidType == MainActivity.GidType.ko_KR)
		{
			return "결정";
		} else if (m_GidType == MainActivity.GidType.vn_VN)
		{
			return "xác định";
		} else if (m_GidType == MainActivity.GidType.en_AS)
		{
			return "Confirm";
		} else
		{
			return "确定";
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Acts only on ACTION_UP, and only after a download has completed. The method always
		// returns true so the earlier ACTION_DOWN is consumed and the UP is delivered. The install
		// starts first, then a dialog names the file after the last '/', so "/a/b/game.apk" shows
		// "game.apk".
		if (ev.getAction() == MotionEvent.ACTION_UP && mWaitInstallAPK != null) {
			VersionUpdate.installAPK(mActivity, mWaitInstallAPK);
			String title = getUpdateTitle();
			new AlertDialog.Builder(mActivity)
			.setTitle(title)
			.setMessage(getGameUpdateContent() + mWaitInstallAPK.substring(mWaitInstallAPK.lastIndexOf("/") + 1))
			.setCancelable(false)
			.setPositiveButton(getConfirmText(), null)
			.show();
		}
		return true;
	}

	public String getVersionContent() {
		if (m_GidType == MainActivity.GidType.zh_CN)
		{
			return "发现新版本，是否开始更新？";
		} else if (m_GidType == MainActivity.GidType.zh_TW)
		{
			return "發現新版本，是否開始更新？";
		} else if (m_GidType == MainActivity.GidType.zh_HK)
		{
			return "發現新版本，是否開始更新？";
		} else if (m_GidType == MainActivity.GidType.ko_KR)
		{
			return "업데이트를 시작할지 여부를, 새 버전을 발견?";
		} else if (m_GidType == MainActivity.GidType.vn_VN)
		{
			return "Khám phá phiên bản mới, cho dù để bắt đầu cập nhật?";
		} else if (m_GidType == MainActivity.GidType.en_AS)
		{
			return "Discover the new version, whether to start the updates?";
		} else
		{
			return "发现新版本，是否开始更新？";
		}
	}

	public String getBeginUpdate() {
		if (m_GidType == MainActivity.GidType.zh_CN)
		{
			return "开始更新";
		} else if (m_GidType == MainActivity.GidType.zh_TW)
		{
			return "開始更新";
		} else if (m_GidType == MainActivity.GidType.zh_HK)
		{
			return "開始更新";
		} else if (m_GidType == MainActivity.GidType.ko_KR)
		{
			return "업데이트에게 시작";
		} else if (m_GidType == MainActivity.GidType.vn_VN)
		{
			return "bắt đầu Cập nhật";
		} else if (m_GidType == MainActivity.GidType.en_AS)
		{
			return "Start updates";
		} else
		{
			return "开始更新";
		}
	}

	public String getCancelUpdate() {
		if (m_GidType == MainActivity.GidType.zh_CN)
		{
			return "以后再说";
		} else if (m_GidType == MainActivity.GidType.zh_TW)
		{
			return "以後再說";
		} else if (m_GidType == MainActivity.GidType.zh_HK)
		{
			return "以後再說";
		} else if (m_GidType == MainActivity.GidType.ko_KR)
		{
			return "나중에";
		} else if (m_GidType == MainActivity.GidType.vn_VN)
		{
			return "ngày sau đó";
		} else if (m_GidType == MainActivity.GidType.en_AS)
		{
			return "Do it later";
		} else
		{
			return "以后再说";
		}
	}

	@Override
	public boolean onFoundNewVersion(String currentVersion, String newVersion) {
		// Both flags are shared with the button listeners: confirmed marks that the user answered,
		// and result holds which button was pressed.
		final VersionUpdate.OverlapedBoolean result = new VersionUpdate.OverlapedBoolean();
		final VersionUpdate.OverlapedBoolean confirmed = new VersionUpdate.OverlapedBoolean();

		new UIThreadSynter(mActivity).run(new Runnable() {
			@Override
			public void run() {

				// The dialog cannot be cancelled, so only the two buttons can set confirmed and
				// end the wait below.
				new AlertDialog.Builder(mActivity)
				.setTitle(getUpdateTitle())
				.setMessage(getVersionContent())
				.setCancelable(false)
				.setPositiveButton(getBeginUpdate(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.value = true;
						confirmed.value = true;
					}
				})
				.setNegativeButton(getCancelUpdate(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.value = false;
						confirmed.value = true;
					}
				})
				.show();
			}
		});

		// block the calling thread until the user answers the dialog
		while (!confirmed.value) {
			// Polls every 10 ms. The button listeners run on the UI thread, so this method must be
			// called from another thread, or the loop would never see confirmed change.
			SystemClock.sleep(10);
		}

		return result.value;
	}

	@Override
	public void onDownloadStart(String packageName, long bytesTotal) {
		// Progress starts at zero for the new package, with its total known from the start.
		mBytesLoaded = 0;
		mBytesTotal = bytesTotal;
		// A new download shows progress again, not the previous package's install prompt.
		mWaitInstallAPK = null;
		show();
	}

	@Override
	public void onDownloadProgress(String packageName, long bytesLoaded, long bytesTotal) {
		// postInvalidate lets this callback trigger a redraw from a non-UI thread.
		mBytesLoaded = bytesLoaded;
		mBytesTotal = bytesTotal;
		postInvalidate();
	}

	@Override
	public void onDownloadComplete(String packageName, String localPath) {
		// Forces the counts to show completion, and storing the path switches the next draw to the
		// install prompt.
		mBytesLoaded = mBytesTotal;
		mWaitInstallAPK = localPath;
		postInvalidate();
	}

	/**
	 * Picks the largest unit the size reaches and divides with truncation, so 1536 gives "1K",
	 * 3500000 gives "3M" and 500 gives "500B".
	 */
	private String sizeToStr(long bytes) {
		if (bytes >= 1024L * 1024 * 1024 * 1024) {
			return String.valueOf(bytes / (1024L * 1024 * 1024 * 1024)) + "T";
		}
		if (bytes >= 1024L * 1024 * 1024) {
			return String.valueOf(bytes / (1024L * 1024 * 1024)) + "G";
		}
		if (bytes >= 1024L * 1024) {
			return String.valueOf(bytes / (1024L * 1024)) + "M";
		}
		if (bytes >= 1024L) {
			return String.valueOf(bytes / 1024L) + "K";
		}
		return String.valueOf(bytes) + "B";
	}

}
