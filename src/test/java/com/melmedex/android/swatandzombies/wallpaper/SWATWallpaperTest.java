/*
 * Robolectric tests that judge the wallpaper by the frames it posts to WallpaperHost's fake
 * surface, where each placeholder image is one solid colour, so a pixel's colour names what was
 * drawn there. Each test calls host.attach first, advances time with host.run in 40 ms frame
 * steps, and then reads host.frame and host.posted. Picker metadata is read through the
 * PackageManager, and the analytics session through the FlurryAgent stub's log lines.
 */
package com.melmedex.android.swatandzombies.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SWATWallpaperTest {
	// The placeholders' colours.
	static final int BACKGROUND = 0xff203040, TITLE = 0xffffd700, SWAT_01 = 0xff1e90ff, SWAT_02 = 0xff0000cd,
			ZOMBIE_01 = 0xff32cd32, COPYRIGHT = 0xffffffff, TARGET = 0xffff0000, THUMBNAIL = 0xffc71585;

	/**
	 * JUnit builds a new test instance per method, so every test gets its own host with posted
	 * starting at 0.
	 */
	final WallpaperHost host = new WallpaperHost();

	void assertColour(int expected, int x, int y) {
		// Comparing hex strings makes a failure print readable ARGB digits instead of negative
		// ints.
		assertEquals("pixel " + x + "," + y, Integer.toHexString(expected), Integer.toHexString(host.frame.getPixel(x, y)));
	}

	@Test
	public void pickerListsTheServiceWithLabelDescriptionAndThumbnail() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// Only services declared in the manifest for the wallpaper action are found, and there
		// must be exactly one.
		List<ResolveInfo> found = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());

		WallpaperInfo info = new WallpaperInfo(app, found.get(0));
		assertEquals(SWATWallpaper.class.getName(), info.getServiceName());
		assertEquals("SWAT Wallpaper", info.loadLabel(pm).toString());
		assertEquals("SWAT and zombie sprites over a background", info.loadDescription(pm).toString());
		// The thumbnail comes from the wallpaper metadata, and its top-left pixel proves it is the
		// thumbnail placeholder.
		assertEquals(THUMBNAIL, ((BitmapDrawable) info.loadThumbnail(pm)).getBitmap().getPixel(0, 0));
	}

	@Test
	public void serviceOpensTheAnalyticsSessionWithItsKeyAndEndsItWhenDestroyed() {
		// Creating the service opens the session and destroy closes it, so exactly two log lines
		// appear, in that order.
		host.attach(480, 800).service.destroy();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		assertEquals(2, logs.size());
		assertEquals("session started for " + BuildConfig.class.getPackage().getName() + " with key YOUR_FLURRY_API_KEY", logs.get(0).msg);
		assertEquals("session ended with key YOUR_FLURRY_API_KEY", logs.get(1).msg);
	}

	@Test
	public void firstFrameDrawsBackgroundTitleIndexZeroSwatAndCopyright() {
		host.attach(480, 800);
		assertColour(BACKGROUND, 0, 0);
		assertColour(BACKGROUND, 479, 799);
		// The title starts 100 px from the top, centred less a jitter of 0 to 19 px.
		assertColour(BACKGROUND, 240, 99);
		// Row 219 is the title's last row, so the title is at least 120 px tall.
		assertColour(TITLE, 240, 219);
		// Columns 41 and 440 are chosen so these checks hold for every jitter value.
		assertColour(TITLE, 41, 170);
		assertColour(BACKGROUND, 440, 170);
		// swat_02 just right of centre, swat_01 200 px left of it, both standing 50 px above the bottom.
		assertColour(SWAT_02, 190, 749);
		assertColour(BACKGROUND, 189, 749);
		// Row 750 is background, so the sprites' bottom row is 749, 50 px above the 800 px edge.
		assertColour(BACKGROUND, 250, 750);
		assertColour(SWAT_01, 99, 749);
		assertColour(BACKGROUND, 100, 749);
		// The copyright at the bottom centre.
		assertColour(COPYRIGHT, 140, 780);
		assertColour(COPYRIGHT, 339, 799);
		assertColour(BACKGROUND, 240, 779);
	}

	@Test
	public void eachDisplayIndexLasts99FramesAndTheCycleReturnsToZero() {
		// Attach posts 2 frames and run posts 97 more, so these 99 frames are all still display
		// index 0.
		host.attach(480, 800).run(97);
		assertEquals(99, host.posted);
		assertColour(SWAT_02, 250, 749);

		host.run(1);
		// Frame 100 starts index 1, where zombie_01 stands at the right and both sides of centre
		// are empty.
		assertColour(ZOMBIE_01, 440, 749);
		assertColour(BACKGROUND, 250, 749);
		assertColour(BACKGROUND, 40, 749);

		// 693 more frames reach frame 793, the first frame of the ninth 99-frame period, which
		// shows index 0 again.
		host.run(7 * 99);
		assertColour(SWAT_02, 250, 749);
		assertColour(BACKGROUND, 440, 749);
	}

	@Test
	public void spritesBobAndTheTitleJitters() {
		host.attach(480, 800);
		// swatTop walks down column 250 to swat_02's top row, and titleLeft walks along row 170 to
		// the title's left edge.
		int swatTop = first(SWAT_02, 250, 0, 0, 1), titleLeft = first(TITLE, 0, 170, 1, 0), bobbed = 0, jittered = 0;
		for (int i = 0; i < 10; i++) {
			host.run(1);
			if (first(SWAT_02, 250, 0, 0, 1) != swatTop) bobbed++;
			if (first(TITLE, 0, 170, 1, 0) != titleLeft) jittered++;
		}
		assertNotEquals(0, bobbed);
		assertNotEquals(0, jittered);
	}

	/** How many steps of (dx, dy) from (x, y) it takes to reach a pixel of the given colour. */
	int first(int colour, int x, int y, int dx, int dy) {
		int steps = 0;
		while (host.frame.getPixel(x + steps * dx, y + steps * dy) != colour) steps++;
		return steps;
	}

	@Test
	public void narrowScreenScalesTitleToFourFifthsOfItsWidthAndSpritesBy08() {
		SWATWallpaper.SpriteEngine engine = (SWATWallpaper.SpriteEngine) host.attach(320, 480).engine;
		// 256 is four fifths of 320; 96 and 160 are 120 and 200 times 0.8.
		assertEquals(256, engine.bmpTitle.getWidth());
		assertEquals(76, engine.bmpTitle.getHeight());
		assertEquals(96, engine.bmpSWAT_01.getWidth());
		assertEquals(160, engine.bmpZombie_04.getHeight());
		// swat_01 stands 200 * 0.8 px left of centre.
		assertColour(SWAT_01, 47, 429);
		assertColour(BACKGROUND, 48, 429);
		// A second engine, such as the picker's preview, leaves the first one's sprites as they are.
		host.service.get().onCreateEngine();
		host.run(1);
		assertColour(SWAT_01, 47, 429);
		assertColour(BACKGROUND, 48, 429);
	}

	@Test
	public void redrawLoopFollowsVisibilityOffsetsSurfaceAndEngine() {
		host.attach(480, 800).run(5);
		// Two frames come from attach (surface change and becoming visible) and one from each 40
		// ms period.
		assertEquals(7, host.posted);
		host.engine.onVisibilityChanged(false);
		host.run(5);
		// While hidden, the redraw loop stops.
		assertEquals(7, host.posted);
		host.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		host.run(5);
		// An offset change draws one frame even while hidden, but it does not restart the loop.
		assertEquals(8, host.posted);
		host.engine.onVisibilityChanged(true);
		// Becoming visible draws at once.
		assertEquals(9, host.posted);
		host.run(5);
		assertEquals(14, host.posted);
		host.engine.onSurfaceDestroyed(host.holder);
		host.run(5);
		// After the surface is destroyed, no more frames are scheduled.
		assertEquals(14, host.posted);
		host.engine.onVisibilityChanged(true);
		host.engine.onDestroy();
		host.run(5);
		// Becoming visible still draws one frame, because the fake Surface keeps handing out
		// canvases, and onDestroy cancels the redraw scheduled after it.
		assertEquals(15, host.posted);
	}

	@Test
	public void frameWithoutCanvasIsSkippedAndTheNextIsStillScheduled() {
		host.attach(480, 800).allowDrawing(false);
		host.run(3);
		// Attach's 2 frames are the only ones posted, because the three frames without a canvas
		// post nothing.
		assertEquals(2, host.posted);
		host.allowDrawing(true);
		host.run(1);
		// The loop kept scheduling through the skipped frames, so the next period draws again.
		assertEquals(3, host.posted);
	}

	@Test
	public void dragDrawsTargetMarkAboveTheFingerAndLiftingHidesIt() {
		host.attach(480, 800).engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 240, 400, 0));
		host.run(1);
		// The mark fills x 216 to 263 and y 352 to 399, a 48 px square centred on the finger's x
		// whose bottom row is just above the touch point.
		assertColour(TARGET, 216, 352);
		assertColour(TARGET, 263, 399);
		assertColour(BACKGROUND, 240, 400);
		assertColour(BACKGROUND, 264, 399);
		assertColour(BACKGROUND, 240, 351);

		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 400, 0));
		host.run(1);
		// After ACTION_UP, the mark's former area is back to background.
		assertColour(BACKGROUND, 240, 399);
	}
}
