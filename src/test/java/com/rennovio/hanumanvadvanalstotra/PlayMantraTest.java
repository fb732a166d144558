/*
 * Launches the app's MAIN/LAUNCHER activity under Robolectric and drives it through clicks and
 * main-looper time, checking playback, the repeat target, the dashboard image, the store link,
 * back presses and lifecycle. Every test must call launch first, since it sets the shared
 * controller and activity fields. The shadow player's media info fixes the track length, so
 * completions fall at known looper times. tearDown destroys the activity unless the test already
 * has.
 */
package com.rennovio.hanumanvadvanalstotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennovio.hanumanwadawanalstotra.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Starts PlayMantra from the manifest's launcher intent and drives it through its views. */
@RunWith(RobolectricTestRunner.class)
public class PlayMantraTest {

	/**
	 * Track length in ms given to the shadow player; tests that pause or stop mid-track pass ten
	 * times this so no completion fires first.
	 */
	static final int DURATION = 1000;
	/**
	 * Text colour the activity gives the chosen repeat label; the other labels stay black.
	 */
	static final int CHOSEN = Color.parseColor("#9c4a0d");

	ActivityController<? extends Activity> controller;
	PlayMantra activity;

	/** Resolves MAIN/LAUNCHER as a launcher does and runs that activity to resumed. */
	@SuppressWarnings("unchecked")
	void launch(int durationMs) throws Exception {
		// Applies to every data source, so whatever the activity's player loads reports
		// durationMs; it is set before setup() so it is in place when the activity creates its
		// player.
		ShadowMediaPlayer.setMediaInfoProvider(
				ds -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		// setPackage limits resolution to this app's own manifest entries.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0);
		// Makes the intent explicit with the resolved component, as a launcher's start intent is.
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The class comes from the manifest, so the cast to PlayMantra below fails if another
		// activity is marked as launcher; setup() runs the activity through create, start and
		// resume.
		controller = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup();
		activity = (PlayMantra) controller.get();
		// As on a device, a call in the wrong player state fails instead of passing silently.
		shadowOf(activity.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
	}

	@After
	public void tearDown() {
		// Skipped when a test has already destroyed the activity itself.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
	}

	int image(int id) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so tests compare
		// against R.drawable ids.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	String countText() {
		return ((TextView) view(R.id.txtCountValue)).getText().toString();
	}

	/**
	 * Advances the paused main looper's clock; the shadow player's position follows it, so
	 * idle(2000) moves playback 2000 ms.
	 */
	void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Colours of the 3, 21, 51 and 108 labels. */
	void assertLabels(int... colours) {
		int[] ids = {R.id.txtFirst, R.id.txtSecond, R.id.txtThird, R.id.txtFourth};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(colours[i], ((TextView) view(ids[i])).getCurrentTextColor());
		}
	}

	/**
	 * count is static, so it is checked to be 0 along with the views and player.
	 */
	void assertReset() {
		assertFalse(activity.mp.isPlaying());
		assertEquals("Count= 0", countText());
		assertEquals(R.drawable.play, image(R.id.ivPlayPause));
		assertLabels(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK);
		assertEquals(0, PlayMantra.count);
	}

	@Test
	public void start() throws Exception {
		launch(DURATION);
		View title = activity.getActionBar().getCustomView().findViewById(R.id.txtMantratitle);
		assertSame(view(R.id.txtMantratitle), title);
		assertEquals("Play Mantra", ((TextView) title).getText().toString());
		assertEquals(View.INVISIBLE, view(R.id.ivRateUs).getVisibility());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(R.drawable.one, image(R.id.ivDashboardImage));
		assertEquals(R.drawable.stop, image(R.id.ivStop));
		assertEquals("108", ((TextView) view(R.id.txtFourth)).getText().toString());
		assertReset();
	}

	@Test
	public void choosingRepeatSetsTargetWithoutPlaying() throws Exception {
		launch(DURATION);
		click(R.id.llRepeatSecond);
		// A repeat choice only sets the static target count; it does not touch playback.
		assertEquals(21, PlayMantra.count);
		assertLabels(Color.BLACK, CHOSEN, Color.BLACK, Color.BLACK);
		click(R.id.llRepeatfourth);
		assertEquals(108, PlayMantra.count);
		assertLabels(Color.BLACK, Color.BLACK, Color.BLACK, CHOSEN);
		assertFalse(activity.mp.isPlaying());
		assertEquals(R.drawable.play, image(R.id.ivPlayPause));
	}

	@Test
	public void playPauseResume() throws Exception {
		launch(10 * DURATION);
		click(R.id.ivPlayPause);
		assertTrue(activity.mp.isPlaying());
		assertEquals(R.drawable.pause, image(R.id.ivPlayPause));
		idle(2000);
		click(R.id.ivPlayPause);
		assertFalse(activity.mp.isPlaying());
		assertEquals(R.drawable.play, image(R.id.ivPlayPause));
		int paused = activity.mp.getCurrentPosition();
		assertEquals(2000, paused);
		// While paused the position does not advance, so resuming continues from 2000.
		idle(1000);
		click(R.id.ivPlayPause);
		assertTrue(activity.mp.isPlaying());
		assertEquals(paused, activity.mp.getCurrentPosition());
		assertEquals(R.drawable.pause, image(R.id.ivPlayPause));
	}

	@Test
	public void repeatsChosenTimesThenStops() throws Exception {
		launch(DURATION);
		click(R.id.llRepeatFirst);
		click(R.id.ivPlayPause);
		// With target 3 and a 1000 ms track, completions at 1000, 2000 and 3000 ms each raise the
		// count and restart; the fourth at 4000 ms resets everything.
		for (int n = 1; n <= 3; n++) {
			idle(DURATION);
			assertEquals("Count= " + n, countText());
			assertTrue(activity.mp.isPlaying());
		}
		idle(DURATION);
		assertReset();
	}

	@Test
	public void firstCompletionStopsWithNoRepeatChosen() throws Exception {
		launch(DURATION);
		click(R.id.ivPlayPause);
		idle(DURATION);
		assertReset();
	}

	@Test
	public void stopResetsAndNextPlayStartsOver() throws Exception {
		launch(10 * DURATION);
		click(R.id.llRepeatThired);
		click(R.id.ivPlayPause);
		idle(2000);
		click(R.id.ivStop);
		assertReset();
		click(R.id.ivPlayPause);
		assertTrue(activity.mp.isPlaying());
		// Stop rewinds, so the next play starts at position 0 rather than 2000.
		assertEquals(0, activity.mp.getCurrentPosition());
	}

	@Test
	public void dashboardFollowsPosition() throws Exception {
		// After 100000 ms the position is past the 80000 ms edge, so image two is expected.
		launch(400_000);
		click(R.id.ivPlayPause);
		idle(100_000);
		// The wall-clock sleep followed by idle() lets any update that waits on real time reach
		// the main looper before the image is checked.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.two, image(R.id.ivDashboardImage));
	}

	@Test
	public void changeImageEdges() throws Exception {
		launch(DURATION);
		// Each pair is the last ms of one image and the first ms of the next, e.g. 79999 gives one
		// and 80000 gives two.
		int[][] edges = {{79_999, R.drawable.one}, {80_000, R.drawable.two},
				{145_999, R.drawable.two}, {146_000, R.drawable.three},
				{210_999, R.drawable.three}, {211_000, R.drawable.four},
				{268_999, R.drawable.four}, {269_000, R.drawable.five},
				{316_999, R.drawable.five}, {317_000, R.drawable.six}};
		for (int[] edge : edges) {
			// Called directly with a position; no playback is involved.
			activity.changeImage(edge[0]);
			assertEquals("at " + edge[0] + " ms", edge[1], image(R.id.ivDashboardImage));
		}
	}

	@Test
	public void titleOpensStorePageOrToasts() throws Exception {
		launch(DURATION);
		click(R.id.txtMantratitle);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.rennovio.hanumanwadawanalstotra",
				market.getDataString());
		// From here startActivity throws when nothing resolves the intent, so the second click
		// takes the toast path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.txtMantratitle);
		assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backStopsThenExits() throws Exception {
		launch(10 * DURATION);
		click(R.id.ivPlayPause);
		// The first press stops playback and warns, but does not finish.
		activity.onBackPressed();
		assertFalse(activity.mp.isPlaying());
		assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// After the first press the button shows Play, and Play starts the track again.
		assertEquals(R.drawable.play, image(R.id.ivPlayPause));
		click(R.id.ivPlayPause);
		assertTrue(activity.mp.isPlaying());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Closing the screen releases its player.
		MediaPlayer player = activity.mp;
		controller.pause().stop().destroy();
		// END is the state a released player reaches.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void leavingStopsAndReturningClearsChoice() throws Exception {
		launch(10 * DURATION);
		click(R.id.llRepeatThired);
		click(R.id.ivPlayPause);
		idle(DURATION);
		controller.pause().stop();
		assertFalse(activity.mp.isPlaying());
		// Returning after stop clears the earlier choice of 51 as well as the count display.
		controller.restart().resume();
		assertReset();
	}
}
