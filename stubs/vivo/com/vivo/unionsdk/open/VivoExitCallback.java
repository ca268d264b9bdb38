/*
 * Stand-in for vivo's union SDK, which is not served to this build: only the members this
 * game calls, written from those calls. It keeps what it is given where runs and tests can read it.
 */
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
	void onExitCancel();

	void onExitConfirm();
}
