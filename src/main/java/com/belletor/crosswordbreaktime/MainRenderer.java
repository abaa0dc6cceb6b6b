/*
 * Runs the app's frame loop on the GL thread, gated by lock, screen and focus state. Each frame
 * checks the keyguard, the screen and MainActivityComplete.s_hasFocus; if any fails it raises one
 * focus-lost event and skips the frame. The first frame that passes afterwards raises focus-gained
 * before doing any work. The first working frame calls AppInitialize, and each later one calls
 * AppUpdateAll then AppRenderAll. All state is static, so it is shared by every renderer instance.
 */
package com.belletor.crosswordbreaktime;

import android.app.KeyguardManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MainRenderer implements GLSurfaceView.Renderer {
	static KeyguardManager	s_keyguardManager;
	static PowerManager		s_powerManager;
	/**
	 * Goes from 0 to 1 once; being static, a renderer created later still sees 1 and does not
	 * initialize again.
	 */
	static byte s_initialized = 0;
	static boolean s_lostFocus = false;

	MainRenderer () {
		try {
			// If a lookup throws, a manager can stay null, and onDrawFrame then skips the lock,
			// screen and focus gate entirely.
			s_keyguardManager = (KeyguardManager) MainActivityComplete.s_activity.getSystemService(Context.KEYGUARD_SERVICE);
			s_powerManager = (PowerManager) MainActivityComplete.s_activity.getSystemService(Context.POWER_SERVICE);
		}
		catch (Exception e) {
			MainActivityComplete.DebugOutput("Got exception " + e.toString() + " when trying to get keyguard, power manager.\n");
		}
	}
	
	public void LoseFocus() {
		// The flag makes a run of failing frames send the lost event only once.
		if (!s_lostFocus) {
			s_lostFocus	= true;
			MainActivityComplete.DebugOutput("Triggering EVENT_FOCUS_LOST event.\n");
			MainActivityComplete.s_activity.AppEvent(MainActivityComplete.EVENT_FOCUS, MainActivityComplete.EVENT_FOCUS_LOST, 0);
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		if (s_keyguardManager != null && s_powerManager != null) {
			if (s_keyguardManager.inKeyguardRestrictedInputMode() ||
					!s_powerManager.isScreenOn() ||
					!MainActivityComplete.s_hasFocus) {
				LoseFocus();
				return;
			}
		}

		if (s_lostFocus) {
			MainActivityComplete.DebugOutput("Triggering EVENT_FOCUS_GAINED event.\n");
			MainActivityComplete.s_activity.AppEvent(MainActivityComplete.EVENT_FOCUS, MainActivityComplete.EVENT_FOCUS_GAINED, 0);
			s_lostFocus = false;
		}

		// With s_initialized at 1, case 1 runs on every later frame.
		switch (s_initialized) {
			case 0:
				MainActivityComplete.s_activity.AppInitialize();
				s_initialized++;
				break;
			case 1:
				MainActivityComplete.s_activity.AppUpdateAll();
				MainActivityComplete.s_activity.AppRenderAll();
				break;
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		MainActivityComplete.DebugOutput("onSurfaceChanged() - width=" + width + ", height=" + height + "\n");
		// The viewport always covers the whole surface, e.g. 1080 by 1920 gives glViewport(0, 0,
		// 1080, 1920).
		gl.glViewport(0, 0, width, height );
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		MainActivityComplete.DebugOutput("onSurfaceCreated()\n");
		// Rebuild GL resources for the new surface.
		MainActivityComplete.s_activity.DestroyOpenGL();
		MainActivityComplete.s_activity.CreateOpenGL();
	}
}
