package com.belletor.crosswordbreaktime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

/** The engine's calls and Android's events, through the app. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
	/**
	 * JUnit makes a new instance per test, so every test starts with an empty list of GL calls.
	 */
	private final List<String> glCalls = new ArrayList<String>();
	private final GL10 gl = Host.gl(glCalls);

	@Test
	public void newSurfaceRebuildsGlAndFramesGoOnWithoutInitializingAgain() {
		Host.start();
		MainRenderer renderer = MainActivityComplete.s_renderer;
		// The first frame runs AppInitialize, so the surface calls that follow act on an engine
		// that has already started.
		renderer.onDrawFrame(gl);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 640, 360);
		renderer.onDrawFrame(gl);
		List<String> said = Host.engine();
		// Only the last five messages are checked, since the start logs startup events before
		// them.
		assertEquals(List.of("AppInitialize", "DestroyOpenGL", "CreateOpenGL", "AppUpdateAll", "AppRenderAll"),
				said.subList(said.size() - 5, said.size()));
		// The frame and onSurfaceCreated calls make no GL calls; only onSurfaceChanged sets the
		// viewport to the full 640 by 360 surface.
		assertEquals(List.of("glViewport[0, 0, 640, 360]"), glCalls);
	}

	@Test
	public void focusLostSendsOneEventAndSkipsFramesUntilRegained() {
		ActivityController<MainActivity> controller = Host.start();
		MainRenderer renderer = MainActivityComplete.s_renderer;
		renderer.onDrawFrame(gl);
		// Drops the start's and first frame's messages, so the assertions see only what the focus
		// change causes.
		ShadowLog.clear();
		controller.windowFocusChanged(false);
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		// The loss is reported once, as AppEvent 0 1 0, and the two frames while unfocused add
		// nothing.
		assertEquals(List.of("AppEvent 0 1 0"), Host.engine());
		controller.windowFocusChanged(true);
		renderer.onDrawFrame(gl);
		// Regaining focus is reported as AppEvent 0 0 0 ahead of the next frame, which then
		// updates and renders.
		assertEquals(List.of("AppEvent 0 1 0", "AppEvent 0 0 0", "AppUpdateAll", "AppRenderAll"), Host.engine());
	}

	@Test
	public void lockedOrDarkScreenCountsAsLostFocus() {
		MainActivity activity = Host.start().get();
		MainRenderer renderer = MainActivityComplete.s_renderer;
		renderer.onDrawFrame(gl);
		KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

		ShadowLog.clear();
		// The keyguard is noticed at a frame: with it locked, the next onDrawFrame reports lost
		// focus instead of updating, and once unlocked the next one reports regained focus and
		// runs normally.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		renderer.onDrawFrame(gl);
		shadowOf(keyguard).setinRestrictedInputMode(false);
		renderer.onDrawFrame(gl);
		assertEquals(List.of("AppEvent 0 1 0", "AppEvent 0 0 0", "AppUpdateAll", "AppRenderAll"), Host.engine());

		ShadowLog.clear();
		// A screen that is not interactive counts the same way; the second frame adds nothing, so
		// the loss is reported once.
		shadowOf(power).setIsInteractive(false);
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		assertEquals(List.of("AppEvent 0 1 0"), Host.engine());
	}

	/**
	 * Builds a MotionEvent with one pointer per id, taking x and y pairs from xy in order; index
	 * is shifted into the action's pointer-index bits, e.g. ACTION_POINTER_DOWN with index 1 means
	 * the pointer at index 1 went down.
	 */
	private static MotionEvent touch(int action, int index, int[] ids, float... xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The trailing arguments are meta state and button state 0, x and y precision 1, and
		// device id, edge flags, source and flags all 0.
		return MotionEvent.obtain(now, now, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length,
				props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	private static String fingers() {
		MainActivityComplete.NLMouseSample();
		StringBuilder s = new StringBuilder();
		for (int f = 0; f < 2; f++) {
			s.append(MainActivityComplete.NLMouseGetButtons(f)).append('@')
				.append(MainActivityComplete.NLMouseGetX(f)).append(',').append(MainActivityComplete.NLMouseGetY(f)).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void touchesReachTheEngineByPointerId() {
		MainActivity activity = Host.start().get();
		MainScreen screen = (MainScreen) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 0 }, 10, 20));
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] { 0, 1 }, 10, 20, 30, 40));
		// After two downs, both fingers show button 1 at their own positions.
		assertEquals("1@10.0,20.0 1@30.0,40.0", fingers());
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 0, 1 }, 11, 21, 31, 41));
		assertEquals("1@11.0,21.0 1@31.0,41.0", fingers());
		// Pointer 0 lifts at 12,22; that finger keeps its last position with buttons 0, as the
		// next assertion shows.
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, new int[] { 0, 1 }, 12, 22, 31, 41));
		// Pointer 1 now stands at index 0: its id, not its index, names the finger.
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 1 }, 33, 43));
		assertEquals("0@12.0,22.0 1@33.0,43.0", fingers());
		screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, new int[] { 1 }, 34, 44));
		// The engine reads the last sample until it samples again.
		assertEquals(1, MainActivityComplete.NLMouseGetButtons(1));
		// After sampling again, finger 1 reads button 0 at the position where it lifted, 34,44.
		assertEquals("0@12.0,22.0 0@34.0,44.0", fingers());
	}

	private static void press(MainActivity activity, int keyCode) {
		// Only a key down is dispatched; no matching up is ever sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void keysQueueAsCharactersAndKeyCodes() {
		MainActivity activity = Host.start().get();
		// Eleven presses but a count of 9 below: a, 1 and seven special keys are queued, while
		// VOLUME_UP and F1 add nothing.
		int[] keys = { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_TAB,
				KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_ESCAPE,
				KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_F1 };
		for (int key : keys) {
			press(activity, key);
		}
		int[] queue = MainActivityComplete.NLPLAT_KeyboardSample();
		// Slot 0 holds the count; letters and digits go in as their lower-case characters, the
		// other keys as KB_ codes.
		assertArrayEquals(new int[] { 9, 'a', '1', MainActivityComplete.KB_ENTER, MainActivityComplete.KB_TAB,
				MainActivityComplete.KB_BACKSPACE, MainActivityComplete.KB_DELETE, MainActivityComplete.KB_ESCAPE,
				MainActivityComplete.KB_LEFT_ARROW, MainActivityComplete.KB_RIGHT_ARROW }, Arrays.copyOf(queue, 10));

		// Sampling hands out one queue and fills the other.
		press(activity, KeyEvent.KEYCODE_B);
		// Presses after a sample fill the other array, so this one holds only b with a count of 1,
		// and a third sample with no presses gives a count of 0.
		int[] next = MainActivityComplete.NLPLAT_KeyboardSample();
		assertEquals(1, next[0]);
		assertEquals('b', next[1]);
		assertEquals(0, MainActivityComplete.NLPLAT_KeyboardSample()[0]);
	}

	@Test
	public void keysPastAFullQueueEndInKbFull() {
		MainActivity activity = Host.start().get();
		// Ten presses more than MAX_KB overflow a queue of MAX_KB + 1 ints.
		for (int i = 0; i < MainActivityComplete.MAX_KB + 10; i++) {
			press(activity, KeyEvent.KEYCODE_A);
		}
		int[] queue = MainActivityComplete.NLPLAT_KeyboardSample();
		// The count stops at MAX_KB: slots 1 to MAX_KB - 1 hold a, the last slot holds KB_FULL,
		// and the remaining presses are dropped.
		assertEquals(MainActivityComplete.MAX_KB, queue[0]);
		assertEquals('a', queue[MainActivityComplete.MAX_KB - 1]);
		assertEquals(MainActivityComplete.KB_FULL, queue[MainActivityComplete.MAX_KB]);
	}

	@Test
	public void assetsAreReadAndAMissingOneGivesNull() throws Exception {
		MainActivity activity = Host.start().get();
		byte[] list;
		// The expected bytes come straight from the AssetManager, so the test does not depend on
		// what the list says.
		try (InputStream in = activity.getAssets().open("ASSETLST.TXT")) {
			list = in.readAllBytes();
		}
		InputStream asset = MainActivityComplete.NLPLAT_AssetOpen("ASSETLST.TXT");
		ByteBuffer buffer = ByteBuffer.allocate(256);
		// One read with a 256-byte buffer and length returns the whole list, so this assumes the
		// list is under 256 bytes.
		assertEquals(list.length, MainActivityComplete.NLPLAT_AssetRead(asset, buffer, 256, 0));
		assertArrayEquals(list, Arrays.copyOf(buffer.array(), list.length));
		MainActivityComplete.NLPLAT_AssetClose(asset);
		// A missing asset gives null, not an exception.
		assertNull(MainActivityComplete.NLPLAT_AssetOpen("NOSUCH.TXT"));
	}

	@Test
	public void saveFilesAreWrittenAndReadBackClampedAtTheEnd() {
		Host.start();
		FileOutputStream out = MainActivityComplete.NLPLAT_FileWriteOpen("SAVE.DAT", 0);
		// The write returns the number of bytes written, here all 10.
		assertEquals(10, MainActivityComplete.NLPLAT_FileWrite(out,
				ByteBuffer.wrap("0123456789".getBytes(StandardCharsets.US_ASCII)), 10));
		MainActivityComplete.NLPLAT_FileWriteClose(out);

		int[] size = { -1 };
		// size is an out parameter: a successful open stores the file's length, 10, in size[0].
		FileInputStream in = MainActivityComplete.NLPLAT_FileReadOpen("SAVE.DAT", size, 0);
		assertEquals(10, size[0]);
		ByteBuffer buffer = ByteBuffer.allocate(10);
		// The last argument is the offset into the file: 4 bytes from offset 2 give 2345 at the
		// start of the buffer.
		assertEquals(4, MainActivityComplete.NLPLAT_FileRead(in, buffer, 4, 2));
		assertEquals("2345", new String(buffer.array(), 0, 4, StandardCharsets.US_ASCII));
		// Asking for 8 bytes from offset 7 of a 10-byte file is clamped to the 3 that remain, 789.
		assertEquals(3, MainActivityComplete.NLPLAT_FileRead(in, buffer, 8, 7));
		assertEquals("789", new String(buffer.array(), 0, 3, StandardCharsets.US_ASCII));
		MainActivityComplete.NLPLAT_FileReadClose(in);

		int[] untouched = { 7 };
		// A missing file gives null and leaves size untouched, so a caller has to check for null
		// before it reads size.
		assertNull(MainActivityComplete.NLPLAT_FileReadOpen("NOSUCH.DAT", untouched, 0));
		assertEquals(7, untouched[0]);
	}

	@Test
	public void vibrateOnPulseAndOff() {
		MainActivity activity = Host.start().get();
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		// ON vibrates for 10000 ms, PULSE for 1000 ms, and OFF cancels.
		MainActivityComplete.NLPLAT_Vibrate(MainActivityComplete.NLINPUT_VIBRATE_ON, 1f);
		assertEquals(10000, vibrator.getMilliseconds());
		MainActivityComplete.NLPLAT_Vibrate(MainActivityComplete.NLINPUT_VIBRATE_PULSE, 1f);
		assertEquals(1000, vibrator.getMilliseconds());
		MainActivityComplete.NLPLAT_Vibrate(MainActivityComplete.NLINPUT_VIBRATE_OFF, 1f);
		assertTrue(vibrator.isCancelled());
	}

	@Test
	public void debugOutputIsLoggedOnlyWhileLoggingIsOn() {
		Host.start();
		MainActivityComplete.DebugSetLogging(1);
		// While logging is on, text is logged under TAG unchanged, newline included, and
		// breakpoint is logged as *** BREAKPOINT ***; after DebugSetLogging(0) nothing is logged.
		MainActivityComplete.DebugOutput("one\n");
		MainActivityComplete.DebugOutput("breakpoint");
		MainActivityComplete.DebugSetLogging(0);
		MainActivityComplete.DebugOutput("two\n");
		assertEquals(List.of("one\n", "*** BREAKPOINT ***"), Host.logged(MainActivityComplete.TAG));
	}

	@Test
	public void gracefulExitFinishesTheActivityAlsoWhenRecreated() {
		MainActivity activity = Host.start().get();
		// GracefulExit is static and takes no activity, so it has to reach whichever activity is
		// current.
		MainActivityComplete.GracefulExit();
		assertTrue(activity.isFinishing());

		// recreate() replaces the activity, and GracefulExit must finish the new instance rather
		// than the destroyed one.
		MainActivity recreated = Host.start().recreate().get();
		MainActivityComplete.GracefulExit();
		assertTrue(recreated.isFinishing());
	}
}
