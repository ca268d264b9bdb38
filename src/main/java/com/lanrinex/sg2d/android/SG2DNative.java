/*
 * Bridges Java to the native engine through static JNI declarations. It also holds the event and
 * keyboard codes passed to them and the shared activity reference that SG2DActivity sets and
 * clears. The native calls return long handles: applicationInitialize yields the application
 * handle and windowInitialize yields a window handle, which the later application* and window*
 * calls take back. getZipLocalFileInfo fills a ZipLocalFileInfo that the caller supplies. A
 * JNIProgressDialog can be handed to uncompressZipFile, and its onProgress returns false after
 * cancellation.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

public class SG2DNative {
	public static class ZipLocalFileInfo {
		public long compressType;
		public long uncompressedSize;
		public long compressedSize;
		public long crc32;
	}

	/**
	 * Its progress is set through onProgress rather than by the user; only an explicit cancel()
	 * stops it.
	 */
	public static class JNIProgressDialog extends ProgressDialog {
		protected boolean mCanceled;

		public JNIProgressDialog(Context context, int iconId) {
			super(context);
			this.mCanceled = false;
			this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.setIcon(iconId);
			this.setProgress(0);
			this.setMax(100);
			this.setIndeterminate(false);
			// With cancelable off, the back key does not dismiss the dialog, so mCanceled changes
			// only through a direct cancel() call.
			this.setCancelable(false);
		}

		/**
		 * The max is set first because the progress is clamped to the current max; with max 100,
		 * setting progress 500 before max 1000 would show 100.
		 */
		public boolean onProgress(int progress, int max) {
			this.setMax(max);
			this.setProgress(progress);
			return !this.mCanceled;
		}
		
		@Override
		public void cancel() {
			// The guard makes cancel idempotent, and since mCanceled never resets, every later
			// onProgress returns false.
			if (!this.mCanceled) {
				this.mCanceled = true;
				super.cancel();
			}
		}
	}

	/**
	 * Set by SG2DActivity.onCreate and cleared in its onDestroy; it is null before any activity is
	 * created and after the owning one is destroyed.
	 */
	public static SG2DActivity context;

	/**
	 * The codes overlap between groups (1 appears in each), so a value means something only within
	 * its own group.
	 */
	public static final int WND_TCH_DOWN = 1;
	public static final int WND_TCH_MOVE = 2;
	public static final int WND_TCH_UP = 3;
	public static final int WND_TCH_CANCEL = 4;

	public static final int WND_KEY_DOWN = 1;
	public static final int WND_KEY_UP = 2;

	public static final int WND_JOY_AXES_MOVE = 1;
	public static final int WND_JOY_BTN_DOWN = 2;
	public static final int WND_JOY_BTN_UP = 3;

	public static final int WND_POINT_MOVE = 1;
	public static final int WND_POINT_SCROLL = 2;
	
	/**
	 * Package-private codes for the keyboard type and return key; TextInputReturnKey is 1 and
	 * TextInputReturnKeyDefault is 0.
	 */
	static final int TextInputKeyboardDefault = 0;
	static final int TextInputKeyboardNumbers = 1;
	static final int TextInputKeyboardPhonePad = 2;
	static final int TextInputKeyboardDecimal = 3;
	static final int TextInputKeyboardURL = 4;
	static final int TextInputKeyboardEmailAddress = 5;
	static final int TextInputKeyboardASCII = 6;
	
	static final int TextInputReturnKey = 1;
	static final int TextInputReturnKeyDefault = 0;
	static final int TextInputReturnKeyJoin = 2;
	static final int TextInputReturnKeyNext = 3;
	static final int TextInputReturnKeySearch = 4;
	static final int TextInputReturnKeySend = 5;
	static final int TextInputReturnKeyDone = 6;

	/**
	 * SG2DActivity treats a returned 0 as "no application" and skips all later native lifecycle
	 * calls.
	 */
	public static native long applicationInitialize(Activity activity, String packageName,
			String packagePath, String internalPath, String externalPath);
	public static native void applicationResume(long application);
	public static native void applicationPause(long application);
	public static native void applicationExit(long application);
	public static native void applicationRunFrame(long application, long jniEnv);

	public static native long objectRetain(long obj);
	public static native long objectRelease(long obj);
	
	public static native long windowInitialize(View view, long application, int width, int height, float scale);
	public static native void windowSurfaceCreated(View view, long window, long jniEnv);
	public static native void windowReisze(long window, int width, int height, float scale);
	public static native void windowClose(long window, long jniEnv);
	
	public static native void windowJoystickEvent(long window, String vendName, int evtType,
			float value, float ndx, int joyIdx);
	public static native void windowPointer(long window, int evtType, float value1, float value2,
			float value3);
	public static native void windowTouch(long window, int evtType, int idx, int[] data);
	public static native void windowKeyEvent(long window, int keyCode, int unicode,
			int evtType, int metaState);
	
	public static native void windowInitEditText(long window, long jniEnv);
	public static native void windowInputText(long window, String text);
	public static native void windowDeleteSurroundingText(long window, int before, int after);
	public static native void windowSetComposingRegion(long window, int start, int end);
	public static native void windowSetComposingText(long window, String text);
	public static native void windowCloseKeyBoard(long window, long jniEnv);
	public static native void windowKeyboardRegionChange(long window, int x, int y, int width, int height);
	
	/**
	 * Returns a success flag and writes the entry's fields into the caller's zipFileInfo object.
	 */
	public static native boolean getZipLocalFileInfo(String zipFile, String filename, ZipLocalFileInfo zipFileInfo);

	public static native boolean uncompressZipFile(String zipFile, String filename, String dir,
			JNIProgressDialog dialog);
}
