/*
 * Robolectric tests of the ads that screen lifecycles drive, opening screens through the Screens
 * helper with Host's services. The tests reach the private static fields of FallbackAdManager and
 * ActivityLifecycleHelper by reflection to seed or reset them.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The ads the screens' lifecycle drives: the fallback networks and the interstitial shown before a
 * screen is launched.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		// a new process: no interstitial manager yet (earlier tests in this JVM made one)
		Field manager = ActivityLifecycleHelper.class.getDeclaredField("interstitialAdManager");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	@Test
	public void aScreensCreationAsksTheFallbackManagerForItsBannerSlot() throws Exception {
		Field index = FallbackAdManager.class.getDeclaredField("fallbackIndex");
		index.setAccessible(true);
		// Seeds the static fallbackIndex at 5; opening Audio82952 must leave it at 1, which shows
		// that the screen's creation set it.
		index.setInt(null, 5);
		Screens.open("Audio82952");
		assertEquals(1, index.getInt(null));
	}

	@Test
	public void anInterstitialBeforeALaunchPausesPlaybackAndResumesItWhenClosed() throws Exception {
		SherlockListActivity lessons = Screens.open("Audio82775").get();
		Screens.tapRow(lessons, 0);
		Host.idle(150);
		// Counts the broadcasts already sent by playing the first screen's row, so only state
		// changes caused by opening the second screen are checked.
		int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();

		SherlockListActivity talks = Screens.open("Audio82777").get();

		List<String> states = new ArrayList<String>();
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (Intent broadcast : broadcasts.subList(sent, broadcasts.size())) {
			if (broadcast.getAction().endsWith("STATE_CHANGED")) {
				states.add(broadcast.getStringExtra("com.garvario.hakim2016.extra.STATE"));
			}
		}
		// Opening Audio82777 must broadcast Paused then Playing in that order, and must leave the
		// service playing and the new screen of the expected class.
		assertEquals(java.util.Arrays.asList("Paused", "Playing"), states);
		assertEquals(PlayerState.Playing, Host.audioService.getState());
		assertEquals(Audio82777.class, talks.getClass());
	}
}
