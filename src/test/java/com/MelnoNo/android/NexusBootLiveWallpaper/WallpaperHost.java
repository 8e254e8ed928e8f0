/*
 * Plays the Android side of a live wallpaper under Robolectric. `start` builds the wallpaper
 * service's engine on a fake surface where each lockCanvas adds a fresh bitmap to the shared
 * frames list. `run` then advances the main looper so the engine's queued drawing happens. The
 * tests read frames directly, and `play` renders a chosen size and duration to PNG files.
 */
package com.MelnoNo.android.NexusBootLiveWallpaper;

import android.graphics.*;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.*;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

//The start: Android's part, with Robolectric as host; writes the frames to target/
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
	/**
	 * This list is cleared by each start, and each drawn frame is appended to it in order.
	 */
	static final List<Bitmap> frames = new ArrayList<>();

	//gives the engine the host's surface
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		/**
		 * Set by `start` so that the engine draws onto its proxy surface.
		 */
		static SurfaceHolder holder;

		@Implementation
		protected SurfaceHolder getSurfaceHolder() {
			return holder;
		}
	}

	static WallpaperService.Engine start(int width, int height) {
		// Orientation follows the aspect ratio, so a square surface counts as portrait.
		RuntimeEnvironment.setQualifiers(width > height ? "land" : "port");
		frames.clear();
		// Only lockCanvas does anything; it hands out a new bitmap of the surface size, so every
		// frame keeps its own image.
		SurfaceHolder holder = ShadowEngine.holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
			if (method.getName().equals("lockCanvas")) {
				frames.add(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
				return new Canvas(frames.get(frames.size() - 1));
			}
			return null;
		});
		WallpaperService.Engine engine = Robolectric.setupService(NexusBootLiveWallpaper.class).onCreateEngine();
		// These calls follow the order of a real surface coming up, ending with the wallpaper
		// becoming visible.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	//let the engine's Handler run; how many frames it drew
	static int run(long millis) {
		int before = frames.size();
		// Moves the clock forward and runs each message that falls due meanwhile.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return frames.size() - before;
	}

	@Test
	public void play() throws IOException {
		// The size and length come from system properties, defaulting to 1080x1920 for 3 seconds.
		start(Integer.getInteger("width", 1080), Integer.getInteger("height", 1920));
		run(1000L * Integer.getInteger("seconds", 3));
		for (int i = 0; i < frames.size(); i++) {
			// Files are named frame0000.png onward, and the target folder must already exist.
			try (FileOutputStream out = new FileOutputStream(String.format("target/frame%04d.png", i))) {
				frames.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
