/*
 * Robolectric tests of NLPLAT_Service, through which the engine asks for services: class 0 is the
 * interstitial ad, 1 a Facebook share, 2 the store and 3 the web, and fnid chooses the action.
 * After each call the main looper is idled, so posted work runs before the ServiceCB lines are
 * read from the engine log. The stubbed InterstitialAd and the Facebook SDK's Session answer on
 * the other side. One test also checks the Play services dialog shown on resume and how its result
 * reaches the engine.
 */
package com.belletor.crosswordbreaktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** What the engine asks through NLPLAT_Service, and Play services on resume. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** The app's and the Facebook SDK's statics outlive a test: reset them as a new process would. */
	@Before
	public void start() throws Exception {
		// Both fields are private, so reflection clears them; each test then starts with no saved
		// bundle and no feed dialog left by an earlier test.
		for (String name : new String[] { "s_bundle", "s_feedDialog" }) {
			Field field = MainActivityComplete.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Session keeps its context in the private static staticContext; clearing it and the
		// active session means no login from another test carries over.
		Field context = Session.class.getDeclaredField("staticContext");
		context.setAccessible(true);
		context.set(null, null);
		Session.setActiveSession(null);
		controller = Host.start();
		activity = controller.get();
		// Drops the start's messages, so each test sees only what its own calls log.
		ShadowLog.clear();
	}

	/**
	 * Calls the service with 1 as its second argument, idles the main looper, and returns only the
	 * engine lines this call caused.
	 */
	private static List<String> service(int clsid, int fnid, String str) {
		ShadowLog.clear();
		MainActivityComplete.NLPLAT_Service(clsid, 1, fnid, str);
		shadowOf(Looper.getMainLooper()).idle();
		return Host.engine();
	}

	@Test
	public void anAdLoadsShowsAndCloses() {
		// Loading, fnid 0, reports code 3 at once because the stubbed ad loads synchronously;
		// showing, fnid 1, reports 5.
		assertEquals(List.of("ServiceCB 0 1 3 0 0"), service(0, 0, null));
		assertEquals(List.of("ServiceCB 0 1 5 0 0"), service(0, 1, null));
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		// The stub's dialog holds a single TextView, the first child of the content frame.
		ViewGroup content = ad.findViewById(android.R.id.content);
		assertEquals("Ad", ((TextView) content.getChildAt(0)).getText().toString());
		ShadowLog.clear();
		ad.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing the ad is reported as code 6.
		assertEquals(List.of("ServiceCB 0 1 6 0 0"), Host.engine());
	}

	@Test
	public void cancelMakesAFreshInterstitial() {
		service(0, 0, null);
		InterstitialAd loaded = activity.m_interstitial;
		// Cancel, fnid 2, reports code 8 and replaces m_interstitial with a new ad; showing that
		// one before any load reports 7 instead of 5.
		assertEquals(List.of("ServiceCB 0 1 8 0 0"), service(0, 2, null));
		assertNotSame(loaded, activity.m_interstitial);
		assertEquals(List.of("ServiceCB 0 1 7 0 0"), service(0, 1, null));
	}

	@Test
	public void missingPlayServicesIsReportedOnEachResumeAndItsDialogResultTooReachesTheEngine() {
		// With Play services missing under Robolectric, each resume, here the one after setup's,
		// reports AppEvent 2 1 0 and shows the error dialog.
		controller.pause().resume();
		assertEquals(List.of("AppEvent 2 1 0"), Host.engine());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button starts the recovery activity for a result, under
		// PLAY_SERVICES_RESOLUTION_REQUEST.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult recovery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.PLAY_SERVICES_RESOLUTION_REQUEST, recovery.requestCode);

		ShadowLog.clear();
		// In onActivityResult, RESULT_OK becomes AppEvent 2 0 0 and a cancel becomes AppEvent 2 1
		// 0.
		shadowOf(activity).receiveResult(recovery.intent, Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(recovery.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("AppEvent 2 0 0", "AppEvent 2 1 0"), Host.engine());
	}

	@Test
	public void storeAndWebOpenTheirUrl() {
		// For classes 2 and 3 the string is the URL; each starts an ACTION_VIEW intent on it and
		// reports code 1.
		assertEquals(List.of("ServiceCB 2 1 1 0 0"), service(2, 0, "market://details?id=com.belletor.crosswordbreaktime"));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.belletor.crosswordbreaktime"), store.getData());

		assertEquals(List.of("ServiceCB 3 1 1 0 0"), service(3, 0, "https://example.com/help"));
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("https://example.com/help"), web.getData());
	}

	/** A login that an earlier run left in the SDK's cache. */
	private void cacheLogin() {
		// Saves a token into the SDK's shared-preferences cache, so the share can open a session
		// without starting LoginActivity.
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "cached-token");
		// 86400000 ms is one day, so the token is still valid when the share reads it.
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 86400000L));
		TokenCachingStrategy.putLastRefreshDate(token, new Date());
		TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
		TokenCachingStrategy.putPermissions(token, List.of("public_profile"));
		new SharedPreferencesTokenCachingStrategy(activity).save(token);
	}

	/**
	 * Looks through every dialog shown so far and keeps the WebView of the last WebDialog, so
	 * after a second share it returns the newer dialog's view.
	 */
	private static WebView feedDialogView() {
		WebView latest = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof WebDialog) {
				latest = find(dialog.getWindow().getDecorView());
			}
		}
		return latest;
	}

	/**
	 * Depth-first search of the view tree for the first WebView; null if there is none.
	 */
	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aShareWithACachedLoginPostsThroughTheFeedDialog() {
		cacheLogin();
		// The fields are separated by ~; after the first come the link, picture, caption and
		// description, as the query parameters below show, and an empty picture field leaves
		// picture out of the URL.
		service(1, 0, "000000000000000~https://example.com/game~~Caption~Description");
		WebView view = feedDialogView();
		assertNotNull(view);
		Uri url = Uri.parse(shadowOf(view).getLastLoadedUrl());
		// The string carries no name; the dialog sends the game's title.
		assertEquals("Crossword Breaktime", url.getQueryParameter("name"));
		assertEquals("https://example.com/game", url.getQueryParameter("link"));
		assertEquals("Caption", url.getQueryParameter("caption"));
		assertEquals("Description", url.getQueryParameter("description"));
		assertFalse(url.getQueryParameterNames().contains("picture"));

		ShadowLog.clear();
		// The dialog's WebViewClient reads the fbconnect redirect; one with a post_id counts as a
		// posted share, code 1.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "fbconnect://success?post_id=1_2");
		assertEquals(List.of("ServiceCB 1 1 1 0 0"), Host.engine());

		// The next share builds a new dialog; closed without a post, it reports an error.
		service(1, 0, "000000000000000~https://example.com/game~https://example.com/p.png~Caption~Description");
		view = feedDialogView();
		assertEquals("https://example.com/p.png", Uri.parse(shadowOf(view).getLastLoadedUrl()).getQueryParameter("picture"));
		ShadowLog.clear();
		// A success redirect without a post_id stands for closing without a post.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "fbconnect://success");
		assertEquals(List.of("ServiceCB 1 1 2 0 0"), Host.engine());
	}

	@Test
	public void aCancelledLoginDropsTheShareSoTheNextOneLogsInAgain() {
		// Without a cached login the share starts Facebook's LoginActivity for a result.
		service(1, 0, "000000000000000~https://example.com/game~~~");
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		// After this cancel, the second share starting LoginActivity again shows the first share
		// was dropped, not kept waiting for a login.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		service(1, 0, "000000000000000~https://example.com/game~~~");
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
