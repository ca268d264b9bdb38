/*
 * Adapts IME input for a GLESView. Each override forwards the edit to the view's handler when
 * GLESView.UseAndroidEdit is false, then calls the BaseInputConnection version in every case. The
 * base version's editable handling and return value therefore hold whichever way the flag is set.
 */
package com.lanrinex.sg2d.android;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

public class SGADInputConnection extends BaseInputConnection {
	
	private GLESView mGLView;
	
	public SGADInputConnection(GLESView targetView, boolean fullEditor) {
		super(targetView, fullEditor);
		this.mGLView = targetView;
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		// When UseAndroidEdit is true, the view gets nothing and only the base behaviour runs.
		if (!GLESView.UseAndroidEdit) {
			String str = text.toString();
			this.mGLView.onInputText(str);
		}
		return super.commitText(text, newCursorPosition);
	}
	
	@Override
	public boolean setComposingRegion(int start, int end) {
		if (!GLESView.UseAndroidEdit) {
			this.mGLView.onSetComposingRegion(start, end);
		}
		return super.setComposingRegion(start, end);
	}
	
	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		if (!GLESView.UseAndroidEdit) {
			String str = text.toString();
			this.mGLView.onSetComposingText(str);
		}
		return super.setComposingText(text, newCursorPosition);
	}
	
	@Override
	public boolean finishComposingText() {
		// Ending composition is not forwarded, so the view only sees composing text and regions,
		// never their end.
		return super.finishComposingText();
	}
	
	@Override
	public boolean deleteSurroundingText(int before, int after) {
		if (!GLESView.UseAndroidEdit) {
			this.mGLView.onDeleteSurroundingText(before, after);
		}
		return super.deleteSurroundingText(before, after);
	}
	
	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		if (!GLESView.UseAndroidEdit) {
			this.mGLView.onKeyEvent(event);
			// Only key-down counts, so one press of a digit key yields one text event: KEYCODE_7
			// minus KEYCODE_0 is 7, giving "7", because the digit key codes are consecutive.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				int code = event.getKeyCode();
				// Digit keys are also delivered as text input
				if ((code >= KeyEvent.KEYCODE_0) && (code <= KeyEvent.KEYCODE_9)) {
					String val = String.valueOf(code - KeyEvent.KEYCODE_0);
					this.mGLView.onInputText(val);
				}
			}
		}
		return super.sendKeyEvent(event);
	}
}
