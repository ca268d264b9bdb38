package com.lanrinex.sg2d.android.clip;

import android.content.ClipboardManager;

/**
 * Holds the system clipboard for the engine, which reads it from the singleton.
 */
public class ClipBoard {
	/**
	 * Created at class load, so getSingleton never returns null.
	 */
	private static ClipBoard singleton = new ClipBoard();

	/**
	 * Null until setClipBoardMgr is called.
	 */
	ClipboardManager mClipBoardMgr;

	public static ClipBoard getSingleton() {
		return singleton;
	}

	public void setClipBoardMgr(ClipboardManager clipBoardMgr) {
		this.mClipBoardMgr = clipBoardMgr;
	}
}
