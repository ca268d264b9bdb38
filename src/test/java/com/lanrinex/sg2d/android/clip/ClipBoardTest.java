/*
 * Checks that starting the game puts the activity's clipboard service into the ClipBoard
 * singleton.
 */
package com.lanrinex.sg2d.android.clip;

import static org.junit.Assert.assertSame;

import android.content.Context;

import com.lanrinex.tdzmclient.GameRun;
import com.lanrinex.tdzmclient.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipBoardTest {
	@Test
	public void gameViewHandsTheSystemClipboardToTheEngine() {
		// The singleton lives on across tests, so it is cleared first; only the game start can
		// then fill it.
		ClipBoard.getSingleton().setClipBoardMgr(null);
		MainActivity game = GameRun.startGame().get();
		assertSame(game.getSystemService(Context.CLIPBOARD_SERVICE), ClipBoard.getSingleton().mClipBoardMgr);
	}
}
