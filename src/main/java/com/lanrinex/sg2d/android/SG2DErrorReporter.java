package com.lanrinex.sg2d.android;

/**
 * Shows an initialization error to the user; SG2DAppIniter hands its steps' errors here.
 */
public interface SG2DErrorReporter {
	/**
	 * One call per failed step, carrying the title and message to show.
	 */
	void reportError(String title, String message);
}
