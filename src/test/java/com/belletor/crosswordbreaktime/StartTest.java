/*
 * Runs the whole start under Robolectric, then two frames on a fresh surface. It checks the first
 * four engine messages, which are the startup options for the two sound files and then the
 * screen-size and refresh-rate events, and the last five, which are rebuilding GL, initializing,
 * updating and rendering. It also checks that the window is fullscreen, that it holds a
 * MainScreen, and that the UI helper and the interstitial exist.
 */
package com.belletor.crosswordbreaktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part (a signature for the app's package, the activity's lifecycle,
 * window focus, and the GL thread's calls) and shows what the engine was told.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsAndRunsTwoFrames() {
		// Also copies log output to standard out, so a run shows the engine log.
		ShadowLog.stream = System.out;
		MainActivity activity = Host.start().get();
		GL10 gl = Host.gl(new ArrayList<String>());
		MainActivityComplete.s_renderer.onSurfaceCreated(gl, null);
		MainActivityComplete.s_renderer.onSurfaceChanged(gl, 320, 480);
		MainActivityComplete.s_renderer.onDrawFrame(gl);
		MainActivityComplete.s_renderer.onDrawFrame(gl);

		// The size goes to the engine with the width in the high 16 bits and the height in the low
		// 16, e.g. 320 by 480 gives (320 << 16) | 480 = 20972000.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The refresh rate goes to the engine as its float bits, e.g. 60f gives 0x42700000.
		int refresh = Float.floatToIntBits(activity.getWindowManager().getDefaultDisplay().getRefreshRate());
		List<String> said = Host.engine();
		assertEquals(List.of("AppGetStartupOptions SOUNDS/SAMP0001.MP4 2458",
				"AppGetStartupOptions SOUNDS/SAMP0002.MP4 2437",
				"AppEvent 1 0 " + ((dm.widthPixels << 16) | dm.heightPixels),
				"AppEvent 1 1 " + refresh), said.subList(0, 4));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof MainScreen);
		assertNotNull(activity.m_uiHelper);
		assertNotNull(activity.m_interstitial);
		assertEquals(List.of("DestroyOpenGL", "CreateOpenGL", "AppInitialize", "AppUpdateAll", "AppRenderAll"),
				said.subList(said.size() - 5, said.size()));
	}
}
