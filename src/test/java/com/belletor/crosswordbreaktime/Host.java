/*
 * Test helper shared by all the suites. start() resets the app's static fields, gives the package
 * a signature and builds a resumed, focused MainActivity; every test calls it before anything
 * else. gl() gives a GL10 that only records its calls, and engine() and logged() read back,
 * through ShadowLog, what was logged under a tag.
 */
package com.belletor.crosswordbreaktime;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part under Robolectric: what a device and its GL thread do for the app, and what
 * the engine stand-in was told.
 */
final class Host {
	/** The app keeps its state in statics: a fresh start, as a new process would have it. */
	static ActivityController<MainActivity> start() {
		MainActivityComplete.s_started = false;
		MainActivityComplete.s_resX = MainActivityComplete.s_resY = -1f;
		MainActivityComplete.s_refreshRate = 0f;
		MainActivityComplete.s_hasFocus = false;
		MainActivityComplete.s_loggingEnabled = false;
		MainActivityComplete.s_keyBuf = 0;
		// A new pair of arrays, each MAX_KB + 1 ints long, so no queue is shared with an earlier
		// test; the key tests read the count from slot 0 and KB_FULL from slot MAX_KB.
		MainActivityComplete.s_keyQueue = new int[2][MainActivityComplete.MAX_KB + 1];
		MainActivityComplete.s_maxSoundAsset = 0;
		MainRenderer.s_initialized = 0;
		MainRenderer.s_lostFocus = false;
		// Robolectric leaves the app's own signatures null; an installer would set them.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.getInternalMutablePackageInfo("com.belletor.crosswordbreaktime")
			.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		// setup() runs create, start, postCreate, resume and visible; the focus event after it
		// matters because the frame tests expect frames to run only while the window has focus.
		return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
	}

	/** A GL10 whose calls are recorded in calls, by name and arguments. */
	static GL10 gl(List<String> calls) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					// Records each call as its name and arguments, e.g. glViewport[0, 0, 640,
					// 360]; Proxy passes null for a call without arguments, which Arrays.toString
					// turns into the text null.
					calls.add(method.getName() + Arrays.toString(args));
					// Every call returns null, so a GL method returning a primitive would throw
					// NullPointerException through the proxy; only void methods can be used with
					// this GL10.
					return null;
				});
	}

	/** What the engine stand-in logged, in order. */
	static List<String> engine() {
		return logged("Engine");
	}

	/** The messages logged under tag, in order. */
	static List<String> logged(String tag) {
		List<String> said = new ArrayList<String>();
		// ShadowLog keeps items until ShadowLog.clear(), so this returns every message for the tag
		// since the last clear.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			said.add(item.msg);
		}
		return said;
	}
}
