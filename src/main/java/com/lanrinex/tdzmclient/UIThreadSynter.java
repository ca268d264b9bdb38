/*
 * Runs a Runnable on the activity's UI thread and blocks the calling thread until it finishes,
 * polling a volatile flag every 10 ms.
 */
package com.lanrinex.tdzmclient;

import android.app.Activity;
import android.os.SystemClock;

public class UIThreadSynter {
    private Activity mActivity;
    public UIThreadSynter(Activity activity){
        mActivity = activity;
    }
    public void run(final Runnable runnable){
        final SyncRunSignal syncSignal = new SyncRunSignal();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    runnable.run();
                }finally {
                    // Set in a finally block, so the waiting thread is released even if the
                    // runnable throws.
                    syncSignal.isSet = true;
                }
            }
        });
        // When called on the UI thread itself, runOnUiThread runs the task inline, so the flag is
        // already set by this point.
        while (!syncSignal.isSet){
            SystemClock.sleep(10);
        }
    }
    private class SyncRunSignal{
        public volatile boolean isSet = false;
    }
}
