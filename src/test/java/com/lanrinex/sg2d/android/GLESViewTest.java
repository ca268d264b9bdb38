/*
 * Drives the game's GL view through Robolectric and checks, from the calls recorded by
 * ShadowSG2DNative, what reaches the engine: window creation and resize, frames, lifecycle,
 * touches, keys, gamepad, mouse, soft keyboard and IME text, and the Android edit overlay. Each
 * test starts the game with GameRun.startGame, so the recorded calls begin empty. firstSize gives
 * the engine its window, and every expected string embeds that window handle. Input is handed to
 * the GL thread's queue, so each test calls flush before it reads calls made from that thread.
 */
package com.lanrinex.sg2d.android;

import static com.lanrinex.engine.ShadowSG2DNative.callsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanrinex.tdzmclient.GameRun;
import com.lanrinex.tdzmclient.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GLESViewTest {
	/** Waits until the GL thread has run every event queued before this call. */
	private static void flush(GLESView view) throws InterruptedException {
		// Queue events run in order, so once this latch counts down every event queued before it
		// has run too; the assertion fails if the GL thread takes more than ten seconds.
		final CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** The view's first size, as the GL thread gives it; answers the window handle the engine made. */
	private static String firstSize(GLESView view) {
		view.onSurfaceChanged(null, 800, 480);
		// The first windowInitialize call reads "windowInitialize <app> 800 480 1.0 <window>", so
		// field 5 of the space split is the handle that later calls carry.
		return callsOf("windowInitialize").get(0).split(" ")[5];
	}

	@Test
	public void surfaceFramesAndLifecycleReachTheEngine() {
		ActivityController<MainActivity> controller = GameRun.startGame();
		MainActivity game = controller.get();
		GLESView view = game.getGLESView();
		long app = game.cApplication;

		// Called before the window exists; the single windowSurfaceCreated expected below comes
		// from the second call.
		view.onSurfaceCreated(null, null);
		String window = firstSize(view);
		assertEquals(Arrays.asList("windowInitialize " + app + " 800 480 1.0 " + window),
				callsOf("windowInitialize"));
		// A new size on an existing window must show up as windowReisze; the windowInitialize list
		// stays at its one entry.
		view.onSurfaceChanged(null, 1024, 600);
		view.onSurfaceCreated(null, null);
		view.onDrawFrame(null);
		assertEquals(Arrays.asList("windowReisze " + window + " 1024 600 1.0"), callsOf("windowReisze"));
		assertEquals(Arrays.asList("windowSurfaceCreated " + app + " " + window),
				callsOf("windowSurfaceCreated"));
		assertEquals(Arrays.asList("applicationRunFrame " + app + " " + window),
				callsOf("applicationRunFrame"));

		controller.pause().resume();
		assertEquals(Arrays.asList("applicationPause " + app), callsOf("applicationPause"));
		assertEquals(Arrays.asList("applicationResume " + app), callsOf("applicationResume"));

		// A rate of 0 renders continuously, while a positive rate switches to render-when-dirty.
		view.setFrameRate(0);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
		view.setFrameRate(60);
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
	}

	@Test
	public void frameHandlerStoppedAtOnceEnds() throws Exception {
		GLESView view = GameRun.startGame().get().getGLESView();
		GLESFrameHandler frames = new GLESFrameHandler(view, 60);
		// start and stop run back to back on their own thread, so a stop that blocks or waits for
		// a frame would keep this thread alive past the join.
		Thread stopper = new Thread(() -> {
			frames.start();
			frames.stop();
		});
		stopper.start();
		stopper.join(5000);
		// Fails if the thread is still running after the 5 second join.
		assertFalse(stopper.isAlive());
	}

	@Test
	public void touchesKeysGamepadAndMouseReachTheEngine() throws Exception {
		MainActivity game = GameRun.startGame().get();
		GLESView view = game.getGLESView();
		String window = firstSize(view);
		String w = "windowTouch " + window;

		// Each touch is expected as whole pixels: 10.7 and 20.2 arrive as 10 and 20.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10.7f, 20.2f, 0));
		// Truncated to (10, 20), this move lands where the down did, and the expected list has no
		// entry for it.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10.9f, 20.4f, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15f, 25f, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 15f, 25f, 0));
		// the system cancels a gesture whose pointer has not moved
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30f, 40f, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 30f, 40f, 0));
		flush(view);
		// Five entries for six events: down, the move to (15, 25), up, then a second down and its
		// cancel; the first field after the window follows that order.
		assertEquals(Arrays.asList(w + " 1 1 [1, 10, 20]", w + " 2 1 [1, 15, 25]", w + " 3 1 [1, 15, 25]",
				w + " 1 1 [1, 30, 40]", w + " 4 1 [1, 30, 40]"), callsOf("windowTouch"));

		int meta = KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON | KeyEvent.META_ALT_ON;
		// The expected windowKeyEvent carries KEYCODE_A (29) and the scan code 30 given to this
		// constructor; the dispatch itself answers false.
		assertFalse(game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0,
				meta, 0, 30, 0, InputDevice.SOURCE_KEYBOARD)));
		flush(view);
		assertEquals(Arrays.asList("windowKeyEvent " + window + " 1 29 30 7"), callsOf("windowKeyEvent"));

		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
		KeyEvent button = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0,
				InputDevice.SOURCE_GAMEPAD);
		// The shadow device gives the event a descriptor, and that descriptor becomes part of each
		// expected joystick call.
		shadowOf(button).setDevice(pad);
		// A gamepad button is taken by the activity, and the engine gets it as a joystick call
		// with code 96 (KEYCODE_BUTTON_A) before the stick axes.
		assertTrue(game.dispatchKeyEvent(button));
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords[0].setAxisValue(MotionEvent.AXIS_Y, -0.25f);
		MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 0,
				0, InputDevice.SOURCE_JOYSTICK, 0);
		shadowOf(stick).setDevice(pad);
		assertTrue(view.onGenericMotionEvent(stick));
		flush(view);
		String pw = "windowJoystickEvent " + window + " " + pad.getDescriptor();
		// The stick move is expected with its AXIS_X and AXIS_Y values unchanged, 0.5 and -0.25.
		assertEquals(Arrays.asList(pw + " 2 0.0 0.0 96", pw + " 1 0.5 -0.25 0"), callsOf("windowJoystickEvent"));

		MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 30f, 40f, 0);
		hover.setSource(InputDevice.SOURCE_MOUSE);
		// Clearing the shared coords drops the stick axes, so the scroll event carries only
		// AXIS_VSCROLL.
		coords[0].clear();
		coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
		MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0,
				1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
		assertTrue(view.onGenericMotionEvent(hover));
		assertTrue(view.onGenericMotionEvent(scroll));
		flush(view);
		// The hover is expected with its x and y and no scroll; the scroll with zero x and y and
		// the -1 from AXIS_VSCROLL.
		assertEquals(Arrays.asList("windowPointer " + window + " 1 30.0 40.0 0.0",
				"windowPointer " + window + " 2 0.0 0.0 -1.0"), callsOf("windowPointer"));

		// a registered handler that takes the event keeps it from the activity and the view
		game.registerKeyEventHandler(event -> true);
		// Both handlers answer true for every event, so the counts checked below must not grow.
		game.registerMotionEventHandler(event -> true);
		assertTrue(game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0,
				0, 0, 0, InputDevice.SOURCE_KEYBOARD)));
		assertTrue(game.dispatchGenericMotionEvent(hover));
		flush(view);
		// Still the single key call from KEYCODE_A: KEYCODE_B never reached the engine.
		assertEquals(1, callsOf("windowKeyEvent").size());
		assertEquals(2, callsOf("windowPointer").size());
	}

	@Test
	public void keyboardAndImeTextReachTheEngine() throws Exception {
		MainActivity game = GameRun.startGame().get();
		GLESView view = game.getGLESView();
		String window = firstSize(view);

		// the engine asks for a password keyboard (6) with a Done key (2)
		view.showKeyboard(true, 10, 300, 200, 40, "", false, 6, 2);
		// The keyboard is shown through the main looper, so it is idled before the IME manager is
		// checked.
		GameRun.idle();
		assertTrue(shadowOf((InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE))
				.isSoftInputVisible());
		EditorInfo info = new EditorInfo();
		InputConnection ime = view.onCreateInputConnection(info);
		// The type from showKeyboard becomes a text class with the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, info.inputType);
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_FORCE_ASCII
				| EditorInfo.IME_ACTION_DONE, info.imeOptions);
		assertEquals(EditorInfo.IME_ACTION_DONE, info.actionId);

		// Committed text is kept by the connection, so getTextBeforeCursor answers it back as well
		// as sending it to the engine.
		ime.commitText("你好", 1);
		assertEquals("你好", ime.getTextBeforeCursor(10, 0).toString());
		ime.setComposingText("ni", 1);
		ime.setComposingRegion(0, 2);
		ime.deleteSurroundingText(1, 0);
		// A digit key sent through the IME is expected twice, as windowInputText "7" and as a
		// windowKeyEvent with KEYCODE_7 (14).
		ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
		flush(view);
		assertEquals(Arrays.asList("windowInputText " + window + " 你好", "windowInputText " + window + " 7"),
				callsOf("windowInputText"));
		assertEquals(Arrays.asList("windowSetComposingText " + window + " ni"), callsOf("windowSetComposingText"));
		assertEquals(Arrays.asList("windowSetComposingRegion " + window + " 0 2"),
				callsOf("windowSetComposingRegion"));
		assertEquals(Arrays.asList("windowDeleteSurroundingText " + window + " 1 0"),
				callsOf("windowDeleteSurroundingText"));
		assertEquals(Arrays.asList("windowKeyEvent " + window + " 1 14 0 0"), callsOf("windowKeyEvent"));

		// adaptive: an input field below the visible frame lifts the view by the overlap
		view.showKeyboard(true, 0, 460, 200, 40, "", true, 0, 0);
		// The lift runs from a main-looper timer, so a second of looper time is run before the
		// margins are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		// The top margin is expected negative and the bottom positive, which moves the view up.
		assertEquals(470 - 500, params.topMargin);
		assertEquals(31, params.bottomMargin);

		// once the view is gone its keyboard timer ticks no more
		((ViewGroup) view.getParent()).removeView(view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// ZERO means no task is left on the main looper after the view's removal.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void androidEditOverlaySendsItsFirstLine() throws Exception {
		// Set in the installed package's meta data, which startGame leaves alone while it resets
		// the static flag.
		GameRun.installed().applicationInfo.metaData.putString("useAndroidEdit", "true");
		MainActivity game = GameRun.startGame().get();
		GLESView view = game.getGLESView();
		String window = firstSize(view);

		view.showKeyboard(true, 10, 300, 200, 40, "hello", false, 0, 0);
		GameRun.idle();
		EditText edit = GameRun.find(game.getWindow().getDecorView(), EditText.class);
		assertEquals("hello", edit.getText().toString());
		// While the overlay is up the view still takes the touch, but the engine gets no
		// windowTouch and mTouching stays false.
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)));
		edit.setText("hello\nworld");
		// Of the two lines, only "hello" is expected at the engine, followed by
		// windowCloseKeyBoard, and the overlay leaves the view tree.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		flush(view);
		assertNull(edit.getParent());
		assertEquals(Arrays.asList("windowInitEditText " + game.cApplication + " " + window), callsOf("windowInitEditText"));
		assertEquals(Arrays.asList("windowInputText " + window + " hello"), callsOf("windowInputText"));
		assertEquals(Arrays.asList("windowCloseKeyBoard " + game.cApplication + " " + window),
				callsOf("windowCloseKeyBoard"));
		assertEquals(0, callsOf("windowTouch").size());
		assertFalse(view.mTouching);

		// the engine asks again after the overlay closed itself
		view.showKeyboard(true, 10, 300, 200, 40, "again", false, 0, 0);
		GameRun.idle();
		edit = GameRun.find(game.getWindow().getDecorView(), EditText.class);
		assertEquals("again", edit.getText().toString());
	}
}
