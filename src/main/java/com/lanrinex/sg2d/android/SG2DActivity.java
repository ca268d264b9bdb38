/*
 * Hosts a native application inside an Android activity. The onCreate overload publishes the
 * activity in SG2DNative.context, sets the orientation and builds an SG2DAppIniter chain. The base
 * chain holds a single term, which creates the native application, checks GL ES support and
 * installs a GLESView as the content view. The chain starts at once only when installedStart is
 * true; otherwise the first back press starts it. Resume, pause and destroy are forwarded to the
 * native side only while cApplication is non-zero. Errors appear as a simple alert dialog.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.view.Window;

public class SG2DActivity extends Activity implements SG2DErrorReporter {
	protected long cApplication;
	protected GLESView glView;
	protected SG2DAppIniter mInitializer;
	protected boolean mInitStarted;
	
	/**
	 * This is an overload, not the framework's onCreate(Bundle); it calls super.onCreate itself,
	 * so a subclass must call it from its own onCreate.
	 */
	protected void onCreate(Bundle savedInstanceState, int orientation, boolean installedStart) {
		super.onCreate(savedInstanceState);

		// Set variables
		if (SG2DNative.context == null) {
			// Only the first live activity claims the shared context; onDestroy releases it only
			// if it is still this instance.
			SG2DNative.context = this;
		}
		
		// Change orientation
		this.setRequestedOrientation(orientation);

		// Initialize Application
		this.mInitializer = new SG2DAppIniter(this);
		// Subclasses can override setupInitializer to add terms; every term must call complete()
		// or the chain stops there.
		this.setupInitializer(this.mInitializer);
		if (installedStart) {
			this.mInitStarted = true;
			this.mInitializer.runNext();
		}
	}
	
	protected void setupInitializer(SG2DAppIniter initializer) {
		initializer.addInitializer(new SG2DAppIniter.InitTerm() {
			@Override
			public void run() {
				initializeApplication();
				this.complete();
			}
		});
	}
	
	protected void initializeApplication() {
		// A zero handle means the native application does not exist yet, so calling this again
		// after success does nothing.
		if (this.cApplication == 0) {
			try {
				this.cApplication = SG2DNative.applicationInitialize(SG2DActivity.this,
						this.getPackageName(), this.getPackageResourcePath(),
						this.getFilesDir().getPath(), this.getCacheDir().getPath());
				ActivityManager actmgr = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
				ConfigurationInfo info = actmgr.getDeviceConfigurationInfo();
				// reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 is 2.0
				// and 0x30000 passes; the native handle is already assigned when this throws, so
				// later lifecycle calls still reach native code while glView stays null.
				if (info.reqGlEsVersion < 0x20000) {
					throw new Error("OpenGL 2.0 unsupport!");
				}
				this.glView = new GLESView(this, 2, this.cApplication);
				this.glView.mContentTopHeight = this.getWindow().findViewById(
						Window.ID_ANDROID_CONTENT).getTop();
				this.setContentView(this.glView.getView());
			}
			catch (Error e) {
				this.reportError("InitApp", e.getMessage());
			}
		}
	}
	
	public GLESView getGLESView() {
		return this.glView;
	}
	
	@Override
	public void onResume() {
		if (this.cApplication != 0) {
			if (this.glView != null) {
				this.glView.onResume();
				this.glView.requestFocus();
			}
			SG2DNative.applicationResume(this.cApplication);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (this.cApplication != 0) {
			if (this.glView != null) {
				this.glView.onPause();
			}
			SG2DNative.applicationPause(this.cApplication);
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		if (this.cApplication != 0) {
			SG2DNative.applicationExit(this.cApplication);
		}
		super.onDestroy();
		if (SG2DNative.context == this) {
			SG2DNative.context = null;
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press starts a chain that was not started in onCreate, and later presses
		// are swallowed until every term has been posted.
		if (!this.mInitStarted) {
			this.mInitStarted = true;
			this.mInitializer.runNext();
		}
		else if (!this.mInitializer.completed()) {
			return;
		}
		else {
			super.onBackPressed();
		}
	}
	
	// SG2DErrorReporter Methods
	@Override
	public void reportError(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title)
			.setMessage(message).setPositiveButton("OK", null).show();
	}
}
