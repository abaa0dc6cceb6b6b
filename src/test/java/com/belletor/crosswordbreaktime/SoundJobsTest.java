/*
 * Robolectric tests of the app's sound code, driven through MainActivityComplete's static Sound
 * functions and the activity lifecycle. Sound effects go through one shared SoundPool, shadowed by
 * AssetSoundPool so that loads from asset descriptors get real ids and so that stops and unloads
 * are recorded. Music uses one MediaPlayer per voice, held in s_mediaPlayers, whose state is read
 * through ShadowMediaPlayer. Every media source gets a 1000 ms length and no preparation delay, so
 * music prepares as soon as the main looper idles.
 */
package com.belletor.crosswordbreaktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;

/** The lifecycle's hold on sound, sound effects and music. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundJobsTest.AssetSoundPool.class)
public class SoundJobsTest {
	/** The host's SoundPool: Robolectric's answers 0 for an asset's descriptor; this one hands out ids. */
	@Implements(SoundPool.class)
	public static class AssetSoundPool extends ShadowSoundPool {
		/**
		 * Every stream and sound id passed, in order, so tests can check the last call.
		 */
		final List<Integer> stopped = new ArrayList<Integer>();
		final List<Integer> unloaded = new ArrayList<Integer>();

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			// Loads under a path made from the descriptor's start offset, so ShadowSoundPool gives
			// an id and records the path; assetPath builds the same string to match it.
			return load("asset@" + afd.getStartOffset(), priority);
		}

		@Implementation
		protected void stop(int streamId) {
			// Only records the stream; ShadowSoundPool's own stop is not called.
			stopped.add(streamId);
		}

		@Implementation
		protected void unload(int soundId) {
			unloaded.add(soundId);
		}
	}

	private ActivityController<MainActivity> controller;

	@Before
	public void startWithMusicThatPlays() {
		// MediaInfo takes the duration, 1000 ms, and the preparation delay, 0 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		controller = Host.start();
	}

	private static AssetSoundPool pool() {
		return Shadow.extract(MainActivityComplete.s_soundPool);
	}

	private String assetPath(String name) throws Exception {
		try (AssetFileDescriptor fd = controller.get().getAssets().openFd(name)) {
			return "asset@" + fd.getStartOffset();
		}
	}

	@Test
	public void soundEffectsLoadPlayStopAndUnload() throws Exception {
		// Sound 2 is SOUNDS/SAMP0002.MP4, as the path checked below shows; its pool id is kept in
		// s_assets[2].
		MainActivityComplete.SoundLoadAsset(2);
		int id = MainActivityComplete.s_assets[2];
		assertNotEquals(0, id);
		// Plays sound 2 on voice 3; the stream id is kept in s_voices[3], which SoundStop(3) then
		// stops.
		MainActivityComplete.SoundPlay(3, 2, 0);
		assertTrue(pool().wasPathPlayed(assetPath("SOUNDS/SAMP0002.MP4")));
		int stream = MainActivityComplete.s_voices[3];
		assertNotEquals(0, stream);
		MainActivityComplete.SoundStop(3);
		assertEquals(stream, (int) pool().stopped.get(pool().stopped.size() - 1));
		MainActivityComplete.SoundUnload();
		assertEquals(List.of(id), pool().unloaded);
	}

	@Test
	public void aSoundWithNoFileKeepsIdZeroButCountsAsLoaded() {
		// Asset 9 has no file: its id stays 0, yet s_maxSoundAsset still rises to 9.
		MainActivityComplete.SoundLoadAsset(9);
		assertEquals(0, MainActivityComplete.s_assets[9]);
		assertEquals(9, MainActivityComplete.s_maxSoundAsset);
	}

	@Test
	public void pauseFreesTheSoundPoolAndResumeReloadsEverySound() {
		MainActivityComplete.SoundLoadAsset(2);
		SoundPool before = MainActivityComplete.s_soundPool;
		// Pausing releases the pool and sets s_soundPool to null; resuming makes a new pool and
		// gives fresh ids to sound 2 and to sound 1, which the test never loaded itself.
		controller.pause();
		assertNull(MainActivityComplete.s_soundPool);
		controller.resume();
		assertNotSame(before, MainActivityComplete.s_soundPool);
		assertNotEquals(0, MainActivityComplete.s_assets[1]);
		assertNotEquals(0, MainActivityComplete.s_assets[2]);
	}

	private static ShadowMediaPlayer music(int voice) {
		MediaPlayer player = MainActivityComplete.s_mediaPlayers[voice];
		assertNotNull(player);
		return shadowOf(player);
	}

	@Test
	public void musicIsPreparedThenStartedOnItsVoiceAndStops() {
		MainActivityComplete.SoundPlayBGM(1, 1, 0);
		// The music starts only after it is prepared, which happens when the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowMediaPlayer playing = music(1);
		assertEquals(State.STARTED, playing.getState());
		// Stopping releases the player, whose state becomes END, and clears its voice's slot.
		MainActivityComplete.SoundStopBGM(1);
		assertNull(MainActivityComplete.s_mediaPlayers[1]);
		assertEquals(State.END, playing.getState());
	}

	@Test
	public void completionOrErrorFreesTheVoiceAndAMissingAssetKeepsTheMusic() {
		MainActivityComplete.SoundPlayBGM(0, 1, 0);
		MainActivityComplete.SoundPlayBGM(1, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer first = MainActivityComplete.s_mediaPlayers[0];
		// Asset 9 has no file, so the request is dropped and voice 0 keeps its player.
		MainActivityComplete.SoundPlayBGM(0, 9, 0);
		assertSame(first, MainActivityComplete.s_mediaPlayers[0]);

		// Completion, and also an error, releases the player and clears its slot.
		music(0).invokeCompletionListener();
		assertNull(MainActivityComplete.s_mediaPlayers[0]);
		music(1).invokeErrorListener(1, 0);
		assertNull(MainActivityComplete.s_mediaPlayers[1]);
	}

	@Test
	public void stopAndDestroyReleaseTheMusic() {
		MainActivityComplete.SoundPlayBGM(0, 1, 0);
		ShadowMediaPlayer player = music(0);
		// Stopping the activity releases music still on a voice, not just pauses it.
		controller.pause().stop();
		assertNull(MainActivityComplete.s_mediaPlayers[0]);
		assertEquals(State.END, player.getState());

		MainActivityComplete.SoundPlayBGM(1, 2, 0);
		player = music(1);
		// Destroying releases music that was started after the stop as well.
		controller.destroy();
		assertNull(MainActivityComplete.s_mediaPlayers[1]);
		assertEquals(State.END, player.getState());
	}
}
