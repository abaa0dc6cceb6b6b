package com.belletor.crosswordbreaktime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.util.DisplayMetrics;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part (a signature for the app's package, the activity's lifecycle,
 * window focus, and the GL thread's calls) and shows what the engine was told.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static List<String> engineLog() {
		List<String> said = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
			said.add(item.msg);
		}
		return said;
	}

	static MainActivity start() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.getInternalMutablePackageInfo("com.belletor.crosswordbreaktime")
			.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
	}

	static GL10 gl() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> null);
	}

	@Test
	public void startsAndRunsTwoFrames() {
		ShadowLog.stream = System.out;
		MainActivity activity = start();
		MainActivityComplete.s_renderer.onSurfaceCreated(gl(), null);
		MainActivityComplete.s_renderer.onSurfaceChanged(gl(), 320, 480);
		MainActivityComplete.s_renderer.onDrawFrame(gl());
		MainActivityComplete.s_renderer.onDrawFrame(gl());

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int refresh = Float.floatToIntBits(activity.getWindowManager().getDefaultDisplay().getRefreshRate());
		List<String> said = engineLog();
		assertEquals(List.of("AppGetStartupOptions SOUNDS/SAMP0001.MP4 2458",
				"AppGetStartupOptions SOUNDS/SAMP0002.MP4 2437",
				"AppEvent 1 0 " + ((dm.widthPixels << 16) | dm.heightPixels),
				"AppEvent 1 1 " + refresh), said.subList(0, 4));
		assertEquals(List.of("DestroyOpenGL", "CreateOpenGL", "AppInitialize", "AppUpdateAll", "AppRenderAll"),
				said.subList(said.size() - 5, said.size()));
	}
}
