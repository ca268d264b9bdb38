/*
 * Stand-in for the native game engine (libtdzmClient.so), which this machine cannot have: a
 * Robolectric shadow of SG2DNative's native methods. It keeps each call as a line in `calls`,
 * hands out nonzero handles and, as the engine does on a phone, creates the service provider
 * with GameSP.initialize(spid) when the application is initialized. Nothing of the game is here.
 */
package com.lanrinex.engine;

import android.app.Activity;
import android.view.View;

import com.lanrinex.sg2d.android.SG2DNative;
import com.lanrinex.tdzmclient.sp.core.GameSP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(SG2DNative.class)
public class ShadowSG2DNative {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static long nextHandle = 1;

	static void log(String name, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args) {
			line.append(' ').append(arg instanceof int[] ? Arrays.toString((int[]) arg) : arg);
		}
		calls.add(line.toString());
	}

	/** The calls so far whose line starts with the given name. */
	public static List<String> callsOf(String name) {
		List<String> found = new ArrayList<String>();
		synchronized (calls) {
			for (String call : calls) {
				if (call.equals(name) || call.startsWith(name + " ")) {
					found.add(call);
				}
			}
		}
		return found;
	}

	public static void reset() {
		calls.clear();
	}

	@Implementation
	protected static long applicationInitialize(Activity activity, String packageName,
			String packagePath, String internalPath, String externalPath) {
		long handle = nextHandle++;
		log("applicationInitialize", packageName, handle);
		GameSP.initialize(ShadowMainActivity.params.get("spid"));
		return handle;
	}

	@Implementation
	protected static void applicationResume(long application) {
		log("applicationResume", application);
	}

	@Implementation
	protected static void applicationPause(long application) {
		log("applicationPause", application);
	}

	@Implementation
	protected static void applicationExit(long application) {
		log("applicationExit", application);
	}

	@Implementation
	protected static void applicationRunFrame(long application, long jniEnv) {
		log("applicationRunFrame", application, jniEnv);
	}

	@Implementation
	protected static long windowInitialize(View view, long application, int width, int height,
			float scale) {
		long handle = nextHandle++;
		log("windowInitialize", application, width, height, scale, handle);
		return handle;
	}

	@Implementation
	protected static void windowSurfaceCreated(View view, long window, long jniEnv) {
		log("windowSurfaceCreated", window, jniEnv);
	}

	@Implementation
	protected static void windowReisze(long window, int width, int height, float scale) {
		log("windowReisze", window, width, height, scale);
	}

	@Implementation
	protected static void windowJoystickEvent(long window, String vendName, int evtType,
			float value, float ndx, int joyIdx) {
		log("windowJoystickEvent", window, vendName, evtType, value, ndx, joyIdx);
	}

	@Implementation
	protected static void windowPointer(long window, int evtType, float value1, float value2,
			float value3) {
		log("windowPointer", window, evtType, value1, value2, value3);
	}

	@Implementation
	protected static void windowTouch(long window, int evtType, int idx, int[] data) {
		log("windowTouch", window, evtType, idx, data);
	}

	@Implementation
	protected static void windowKeyEvent(long window, int keyCode, int unicode, int evtType,
			int metaState) {
		log("windowKeyEvent", window, keyCode, unicode, evtType, metaState);
	}

	@Implementation
	protected static void windowInitEditText(long window, long jniEnv) {
		log("windowInitEditText", window, jniEnv);
	}

	@Implementation
	protected static void windowInputText(long window, String text) {
		log("windowInputText", window, text);
	}

	@Implementation
	protected static void windowDeleteSurroundingText(long window, int before, int after) {
		log("windowDeleteSurroundingText", window, before, after);
	}

	@Implementation
	protected static void windowSetComposingRegion(long window, int start, int end) {
		log("windowSetComposingRegion", window, start, end);
	}

	@Implementation
	protected static void windowSetComposingText(long window, String text) {
		log("windowSetComposingText", window, text);
	}

	@Implementation
	protected static void windowCloseKeyBoard(long window, long jniEnv) {
		log("windowCloseKeyBoard", window, jniEnv);
	}

	@Implementation
	protected static void windowKeyboardRegionChange(long window, int x, int y, int width,
			int height) {
		log("windowKeyboardRegionChange", window, x, y, width, height);
	}
}
