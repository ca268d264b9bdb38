package com.lanrinex.sg2d.android;

import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * Drives GLSurfaceView redraws from its own thread at a fixed rate; a rate of 0 leaves the view
 * rendering continuously and the thread only idles.
 */
public class GLESFrameHandler {
	protected static class GLESFrameRunnable implements Runnable {
		public GLESFrameRunnable(GLSurfaceView view, int frameRate) {
			this.view = view;
			this.stopFlag = false;
			this.setFrameRate(frameRate);
		}
	
		private GLSurfaceView view;
		private volatile boolean stopFlag;
		private volatile int frameRate;
		private volatile int frameStride;
		
		public void setFrameRate(int frameRate) {
			// Skipping an unchanged rate avoids resetting the render mode; the constructor starts
			// at 0, so a first rate of 0 sets no mode here.
			if (frameRate == this.frameRate) {
				return;
			}
			this.frameRate = frameRate;
			if (this.frameRate == 0) {
				this.frameStride = 1;
				this.view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}
			else {
				// Milliseconds per frame, e.g. 60 gives 16 and 30 gives 33; a negative rate gives
				// a negative stride, so the loop never sleeps.
				this.frameStride = 1000 / this.frameRate;
				this.view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			}
		}
		public int frameRate() { return this.frameRate; }
		public void stop() { this.stopFlag = true; }
		
		@Override
		public void run() {
			while (!this.stopFlag) {
				long poc = System.currentTimeMillis();
				if (this.frameRate != 0 && this.view != null) {
					this.view.requestRender();
				}
				try {
					long dt = System.currentTimeMillis() - poc;
					dt = this.frameStride - dt;
					// Sleeps only when more than 1 ms of the frame remains; otherwise the loop
					// spins straight into the next frame.
					if (dt > 1) {
						Thread.sleep(dt);
					}
				} catch (InterruptedException e) {
					Log.e("GLESFrameHandler", e.toString());
				}
			}
		}
	}
	
	private GLESFrameRunnable runnable;
	private Thread runThread;
	
	protected GLESFrameHandler(GLSurfaceView view, int frameRate) {
		this.runnable = new GLESFrameRunnable(view, frameRate);
		this.setFrameRate(frameRate);
	}
	
	public void setFrameRate(int frameRate) {
		if (this.runnable != null) {
			this.runnable.setFrameRate(frameRate);
		}
	}
	
	public void start() {
		if (this.runThread == null) {
			// The thread is created once and reused until stop() clears it, so a second start()
			// without stop() restarts a live thread and throws.
			this.runThread = new Thread(this.runnable, "GLESFrameHandler");
			this.runThread.setPriority(Thread.NORM_PRIORITY + 1);
		}
		// Cleared before the thread starts, not in run(), so a stop() that comes before run() is
		// not lost, and a runnable stopped earlier can be run again by a new thread.
		this.runnable.stopFlag = false;
		this.runThread.start();
	}
	
	public void stop() {
		this.runnable.stop();
		if (this.runThread != null) {
			try {
				// Waits for the loop to see the stop flag, which can take up to one frame stride.
				this.runThread.join();
			} catch (InterruptedException e) {
				// The loop may still run, so the handle is kept and the interrupt passed on.
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}
			this.runThread = null;
		}
	}
}
