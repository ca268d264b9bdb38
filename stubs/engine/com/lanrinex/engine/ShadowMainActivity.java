/*
 * Stand-in for the native game engine's part of MainActivity (libtdzmClient.so): a Robolectric
 * shadow that keeps the params the app gives the engine and answers false to custom exit, so
 * the app's own Back handling goes on.
 */
package com.lanrinex.engine;

import com.lanrinex.tdzmclient.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
	public static final Map<String, String> params =
			Collections.synchronizedMap(new LinkedHashMap<String, String>());

	public static void reset() {
		params.clear();
	}

	@Implementation
	protected static void applicationSetParam(String key, String value) {
		params.put(key, value);
	}

	@Implementation
	protected static boolean applicationDoCustomExit(String param) {
		ShadowSG2DNative.log("applicationDoCustomExit", param);
		return false;
	}
}
