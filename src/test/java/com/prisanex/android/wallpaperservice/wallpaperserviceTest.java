/*
 * Runs the wallpaperservice activity under Robolectric against a local picture host, and checks
 * how it shows, steps through, fails to fetch and saves pictures. The tests drive the activity
 * through its static fields randomUrl, picCount and currentNum, which stay set between tests, so
 * every test resets them first. Loading happens off the main thread, so each test waits for a
 * button to become enabled again while running the main looper's queued work. The press and step
 * helpers check a button's drawables around each touch.
 */
package com.prisanex.android.wallpaperservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import wallpaperhost.PictureHost;

/** The host in stubs/ has pictures 1, 2 and 4 only, so 3 has none. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class wallpaperserviceTest {
	/**
	 * Static, so the host is started once and then reused by every later test.
	 */
	private static String hostUrl;
	private wallpaperservice activity;

	@Before
	public void pointAtHost() throws Exception {
		if (hostUrl == null) {
			hostUrl = PictureHost.start(new File("stubs/images"));
		}
		// Reset before each test because some tests change these, for example to picCount 100 or
		// to an unreachable URL. With picCount 4 the host has 1, 2 and 4, so 3 is the gap.
		wallpaperservice.randomUrl = hostUrl;
		wallpaperservice.picCount = 4;
		new File("/sdcard").mkdirs(); // the device's card
	}

	private void start() {
		// setup() runs the activity through create, start and resume, and save_btn coming on marks
		// the end of the first load.
		activity = Robolectric.buildActivity(wallpaperservice.class).setup().get();
		waitEnabled(R.id.save_btn);
	}

	private void waitEnabled(int id) {
		// Polls up to 1000 times at 10 ms each, about ten seconds, and runs the main looper every
		// time so the loader's posted UI changes can apply.
		for (int i = 0; i < 1000 && !activity.findViewById(id).isEnabled(); i++) {
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.findViewById(id).isEnabled());
	}

	private void touch(int id, int action) {
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private void assertBackground(int id, int drawable) {
		// Compares the resource id the background drawable was built from, so it checks which
		// image a button shows.
		assertEquals(drawable, shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId());
	}

	/** Presses and releases a button as a user does, checking the drawable each shows. */
	private void press(int id, int pressed, int released) {
		touch(id, MotionEvent.ACTION_DOWN);
		assertBackground(id, pressed);
		touch(id, MotionEvent.ACTION_UP);
		assertBackground(id, released);
	}

	/** Presses a step button and returns the number shown once its picture has loaded. */
	private int step(int id, int pressed, int released) {
		press(id, pressed, released);
		assertNull(shownBitmap()); // the main looper has not run yet: the old picture is cleared
		waitEnabled(id);
		assertShown();
		return wallpaperservice.currentNum;
	}

	private Bitmap shownBitmap() {
		// The casts expect showpic_view to always hold a BitmapDrawable; when no picture is shown,
		// its bitmap is null.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.showpic_view)).getDrawable()).getBitmap();
	}

	private void assertShown() {
		assertNotNull(shownBitmap());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		for (int id : new int[] {R.id.save_btn, R.id.left_btn, R.id.right_btn}) {
			assertTrue(activity.findViewById(id).isEnabled());
		}
	}

	@Test
	public void startShowsARandomPictureSkippingNumbersWithout() {
		wallpaperservice.picCount = 100; // most numbers have no picture
		start();
		assertShown();
		// Passes only when the shown number's text appears in "1 2 4", the numbers the host has
		// pictures for.
		assertTrue(wallpaperservice.currentNum + "", "1 2 4".contains(wallpaperservice.currentNum + ""));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNull(activity.getActionBar());
	}

	/** A base URL on a port of this machine that nothing listens on. */
	private static String unreachableUrl() throws IOException {
		// Binding port 0 takes a free port, and the socket closes on return, so nothing is left
		// listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/images/";
		}
	}

	@Test
	public void unreachableHostAtStartGivesUpWithNoPictureAndSaveOff() throws Exception {
		wallpaperservice.randomUrl = unreachableUrl();
		activity = Robolectric.buildActivity(wallpaperservice.class).setup().get();
		// Waits on right_btn, because save_btn stays off when no picture loads.
		waitEnabled(R.id.right_btn);
		assertNull(shownBitmap());
		assertFalse(activity.findViewById(R.id.save_btn).isEnabled());
	}

	@Test
	public void nextSkipsAMissingNumberAndWrapsToOne() {
		start();
		// Stepping right from 2 skips the missing 3 and lands on 4. From 4 it passes picCount and
		// wraps to 1.
		wallpaperservice.currentNum = 2;
		assertEquals(4, step(R.id.right_btn, R.drawable.right_bt01, R.drawable.right_bt));
		assertEquals(1, step(R.id.right_btn, R.drawable.right_bt01, R.drawable.right_bt));
	}

	@Test
	public void previousWrapsToPicCountAndSkipsAMissingNumber() {
		start();
		// Stepping left from 1 wraps to picCount 4. From 4 it skips 3 and lands on 2.
		wallpaperservice.currentNum = 1;
		assertEquals(4, step(R.id.left_btn, R.drawable.left_bt01, R.drawable.left_bt));
		assertEquals(2, step(R.id.left_btn, R.drawable.left_bt01, R.drawable.left_bt));
	}

	@Test
	public void unreachableHostOnAStepGivesUpWithNoPictureAndSaveOff() throws Exception {
		start();
		// The URL is switched only after the first picture loads, so that only the steps fail.
		wallpaperservice.randomUrl = unreachableUrl();
		press(R.id.right_btn, R.drawable.right_bt01, R.drawable.right_bt);
		waitEnabled(R.id.right_btn);
		press(R.id.left_btn, R.drawable.left_bt01, R.drawable.left_bt);
		waitEnabled(R.id.left_btn);
		assertNull(shownBitmap());
		assertFalse(activity.findViewById(R.id.save_btn).isEnabled());
	}

	private void save() {
		press(R.id.save_btn, R.drawable.save_bt01, R.drawable.save_bt);
		waitEnabled(R.id.save_btn);
	}

	@Test
	public void saveWritesTheShownPictureAsAJpegNamedByDateAndTime() throws Exception {
		start();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// The save may land in a later second than it started. The loop tries every second from
		// before to now, for example 100 and then 101.
		long before = System.currentTimeMillis() / 1000;
		save();
		File saved = null;
		for (long s = before; s <= System.currentTimeMillis() / 1000 && saved == null; s++) {
			File f = new File("/sdcard/myImg/" + format.format(new Date(s * 1000)) + ".jpg");
			saved = f.exists() ? f : null;
		}
		assertNotNull(saved);
		byte[] jpeg = Files.readAllBytes(saved.toPath());
		saved.delete();
		// FF D8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals(shownBitmap().getWidth(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		assertEquals("Save success!Dir:sdcard/myImg!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedSaveSaysSoAndTurnsSaveBackOn() throws Exception {
		start();
		File dir = new File("/sdcard/myImg");
		File aside = new File("/sdcard/myImg.aside");
		// Moves an existing picture folder aside so that createNewFile can place a plain file at
		// its path. The finally block removes that file and moves the folder back.
		boolean moved = dir.isDirectory() && dir.renameTo(aside);
		assertTrue(dir.createNewFile()); // a file where the folder should be: the write fails
		try {
			save();
			assertEquals("Save failed.", ShadowToast.getTextOfLatestToast());
		} finally {
			dir.delete();
			if (moved) {
				aside.renameTo(dir);
			}
		}
	}

	@Test
	public void closeFinishesTheActivity() {
		start();
		// Close acts on the press alone, so no ACTION_UP is sent before checking that the activity
		// is finishing.
		touch(R.id.close_btn, MotionEvent.ACTION_DOWN);
		assertBackground(R.id.close_btn, R.drawable.close_bt01);
		assertTrue(activity.isFinishing());
	}
}
