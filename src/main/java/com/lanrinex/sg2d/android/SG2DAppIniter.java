/*
 * Runs initialization terms one after another on the looper of the thread that builds it. runNext
 * posts the term at mRunIndex and advances the index, and a term's complete() sends message 1,
 * which posts the next term. A term's reportError sends message 2, which hands a title and message
 * to the reporter on this handler's thread. completed() turns true once the last term has been
 * posted, even before it has run, and at once for an empty list.
 */
package com.lanrinex.sg2d.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class SG2DAppIniter extends Handler {
	
	public static abstract class InitTerm implements Runnable {
		private SG2DAppIniter mIniter;
		
		public void complete() {
			this.mIniter.sendEmptyMessage(1);
		}
		
		public void reportError(String title, String message) {
			String[] params = new String[] {
				title, message
			};
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = params;
			this.mIniter.sendMessage(msg);
		}
	}
	
	private SG2DErrorReporter mErrorReporter;
	private ArrayList<InitTerm> mInitList;
	private int mRunIndex;
	
	public SG2DAppIniter(SG2DErrorReporter errorReporter) {
		super(Looper.myLooper());
		this.mErrorReporter = errorReporter;
		this.mInitList = new ArrayList<InitTerm>();
	}
	
	public boolean completed() {
		return this.mRunIndex >= this.mInitList.size();
	}
	
	public void addInitializer(InitTerm term) {
		this.mInitList.add(term);
		// The term needs this back-link before complete() or reportError() is called, or those
		// calls fail.
		term.mIniter = this;
	}
	
	public void runNext() {
		if (this.mRunIndex < this.mInitList.size()) {
			try {
				post(this.mInitList.get(this.mRunIndex));
				this.mRunIndex ++;
			}
			catch (Throwable e) {
				this.mErrorReporter.reportError("AppIniter", e.getMessage());
			}
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				this.runNext();
				break;
			case 2:
				String[] params = (String[])msg.obj;
				this.mErrorReporter.reportError(params[0], params[1]);
				break;
		}
	}
}
