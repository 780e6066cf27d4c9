/*
 * Drives one engine by hand. attach swaps the holder's Surface for one that draws into fresh
 * bitmaps and keeps the posted one, then replays the system's callbacks in order, and run advances
 * Robolectric's paused main looper so the engine's posted redraws fire. attach must run before
 * allowDrawing or run, since both use the engine it creates. The start test saves the last frame
 * as a PNG.
 */
package com.melmedex.android.swatandzombies.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the system's wallpaper manager, which Robolectric lacks: it starts SWATWallpaper,
 * gives the engine from onCreateEngine a screen of bitmaps and calls the engine's callbacks as the
 * system does. Every pixel comes from the engine's own drawFrame. Run alone, it is the wallpaper's
 * start: mvn test -Dtest=WallpaperHost -Dwidth=480 -Dheight=800 -Dframes=120
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
	/**
	 * These are set by attach and replaced on each call.
	 */
	ServiceController<SWATWallpaper> service;
	WallpaperService.Engine engine;
	SurfaceHolder holder;
	/** The last frame that the engine posted, and how many it has posted. */
	Bitmap frame;
	int posted;
	private Bitmap drawing;

	/** Starts the service and shows a new engine on a screen of the given size. */
	WallpaperHost attach(final int width, final int height) {
		service = Robolectric.buildService(SWATWallpaper.class).create();
		engine = service.get().onCreateEngine();
		holder = engine.getSurfaceHolder();
		// The holder's private mSurface is replaced by reflection, so each lockCanvas gives a new
		// blank ARGB_8888 bitmap and every pixel read comes from that frame's own drawing.
		ReflectionHelpers.setField(holder, "mSurface", new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				return new Canvas(drawing);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// frame changes only on post, so a canvas that is locked but never posted never
				// becomes the frame.
				frame = drawing;
				posted++;
			}
		});
		// The callbacks below draw at once, which needs drawing allowed even if an earlier call
		// turned it off.
		allowDrawing(true);
		// The order is create, surface created, size, then visible; per the tests, the last two
		// each post a frame.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return this;
	}

	/** Whether the engine's holder may lock a canvas; without it lockCanvas gives null. */
	void allowDrawing(boolean allowed) {
		ReflectionHelpers.setField(engine, "mDrawingAllowed", allowed);
	}

	/** Lets the main looper run for the given number of 40 ms frame periods. */
	void run(int frames) {
		// idleFor moves the looper clock forward and runs every message due within that time, so a
		// running loop posts one frame per period.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40L * frames));
	}

	@Test
	public void start() throws IOException {
		attach(Integer.getInteger("width", 480), Integer.getInteger("height", 800));
		run(Integer.getInteger("frames", 120));
		File png = new File("target/wallpaper.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Teardown stops the engine before the service, whose destroy ends the analytics session.
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		service.destroy();
		System.out.println(posted + " frames drawn; the last is in " + png.getAbsolutePath());
	}
}
