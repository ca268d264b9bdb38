/*
 * Stand-in for the native game engine's message channel (libtdzmClient.so): a Robolectric shadow
 * of ServiceProvider.sendGameMessage that keeps each JM_ message as "type message".
 */
package com.lanrinex.engine;

import com.lanrinex.tdzmclient.sp.core.ServiceProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(ServiceProvider.class)
public class ShadowServiceProvider {
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void reset() {
		messages.clear();
	}

	@Implementation
	protected static void sendGameMessage(ServiceProvider sp, int type, String message) {
		messages.add(type + " " + message);
	}
}
