/*
 * Tests the wallpaper by writing boot-animation zips whose frames are plain red, green or blue.
 * Each test starts an engine through WallpaperHost, advances the main looper, and reads each drawn
 * frame's centre colour as a letter. Together the tests check orientation layout, the fallback
 * from the custom zip to the system one, play order, frame rate, when drawing happens, and
 * settings changes.
 */
package com.MelnoNo.android.NexusBootLiveWallpaper;

import static com.MelnoNo.android.NexusBootLiveWallpaper.WallpaperHost.*;
import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.preference.*;
import android.service.wallpaper.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.util.*;
import java.util.zip.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NexusBootLiveWallpaperTest {
	/**
	 * The tests expect the custom zip to be played when present and the system zip otherwise.
	 */
	static final String CUSTOM = "/sdcard/nexusboot.zip", SYSTEM = "/system/media/bootanimation.zip";
	/**
	 * Index 0 to 3 matches the letters K, R, G and B.
	 */
	static final List<Integer> COLOURS = List.of(Color.BLACK, Color.RED, Color.GREEN, Color.BLUE);
	final Context context = RuntimeEnvironment.getApplication();

	//the first entries of: the intro part0/ in red, then part1/ in green and blue
	static void makeZip(String path, int entries) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
			// The first `entries` names are kept, so 5 gives the whole animation and 2 gives only
			// the red intro.
			for (String name : List.of("part0/", "part0/R.png", "part1/", "part1/G.png", "part1/B.png").subList(0, entries)) {
				zip.putNextEntry(new ZipEntry(name));
				if (name.endsWith(".png")) {
					Bitmap png = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
					// Character 6 is the letter after "partN/"; for example, 'R' is at index 1 of
					// "KRGB", which gives RED.
					png.eraseColor(COLOURS.get("KRGB".indexOf(name.charAt(6))));
					png.compress(Bitmap.CompressFormat.PNG, 100, zip);
				}
			}
		}
	}

	//removes the zips and the folders made for them
	@After
	public void removeZips() {
		for (String path : new String[] { CUSTOM, SYSTEM }) {
			// Deletes the file, then each parent folder, stopping at the first delete that fails
			// (a missing file or a non-empty folder).
			for (File f = new File(path); f.delete(); f = f.getParentFile());
		}
	}

	//a pixel as K (black), R, G or B
	static char at(Bitmap frame, int x, int y) {
		// A colour not in the list gives index -1, which reads as '?'.
		return "?KRGB".charAt(COLOURS.indexOf(frame.getPixel(x, y)) + 1);
	}

	//what each frame shows at its centre
	static String played() {
		String s = "";
		for (Bitmap frame : frames) {
			s += at(frame, frame.getWidth() / 2, frame.getHeight() / 2);
		}
		return s;
	}

	@Test
	public void drawsFramesCentredInPortraitAndOverTheWholeCanvasInLandscape() throws IOException {
		makeZip(CUSTOM, 5);
		start(600, 800).onDestroy();
		// The 8x4 frame drawn as 512x256 sits at ((600-512)/2, (800-256)/2) = (44, 272), so its
		// last pixel is (555, 527).
		Bitmap f = frames.get(0);
		//512x256 at (44, 272), black around it
		assertEquals("RRKKK", "" + at(f, 44, 272) + at(f, 555, 527) + at(f, 43, 272) + at(f, 556, 527) + at(f, 555, 528));
		// In landscape, the frame is stretched so its red reaches both far corners.
		start(800, 600);
		f = frames.get(0);
		assertEquals("RR", "" + at(f, 0, 0) + at(f, 799, 599));
	}

	@Test
	public void fallsBackToTheSystemAnimationAndDrawsNothingWithNeither() throws IOException {
		makeZip(SYSTEM, 5);
		// Destroying the engine stops it from drawing into the frames of the next start.
		start(100, 200).onDestroy();
		assertEquals("RG", played());
		// With neither zip present, the next engine draws no frames.
		removeZips();
		start(100, 200);
		run(1000);
		assertEquals("", played());
	}

	@Test
	public void playsTheIntroOnceThenLoopsPart1AndStartsOverOnSurfaceChange() throws IOException {
		makeZip(CUSTOM, 5);
		WallpaperService.Engine engine = start(100, 200);
		// The intro plays once, part1 loops G and B, and a surface change starts again from the
		// intro.
		run(100);
		engine.onSurfaceChanged(ShadowEngine.holder, 0, 100, 200);
		run(100);
		assertEquals("RGBGB" + "RGBG", played());
	}

	@Test
	public void playsFpsPlusOneFramesASecond() throws IOException {
		makeZip(CUSTOM, 5);
		// `commit` writes the value before the engine is started and reads it.
		context.getSharedPreferences(NexusBootLiveWallpaper.SHARED_PREFS_NAME, 0).edit().putInt("fps", 9).commit();
		start(100, 200);
		// An fps of 9 gives 10 frames in one second.
		assertEquals(10, run(1000));
	}

	@Test
	public void drawsOnlyWhileVisibleWithSurfaceAndEngine() throws IOException {
		makeZip(CUSTOM, 5);
		WallpaperService.Engine engine = start(100, 200);
		engine.onVisibilityChanged(false);
		int hidden = run(1000);
		engine.onVisibilityChanged(true);
		// With no fps stored, 31 frames a second means an effective fps of 30.
		int visible = run(1000);
		engine.onSurfaceDestroyed(ShadowEngine.holder);
		int noSurface = run(1000);
		// Once destroyed, the engine stays silent even when it is made visible.
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertEquals("0 31 0 0", hidden + " " + visible + " " + noSurface + " " + run(1000));
	}

	@Test
	public void settingsNamedByTheWallpaperChangeARunningEngine() throws Exception {
		makeZip(CUSTOM, 5);
		WallpaperService.Engine engine = start(100, 200);
		//as the picker opens them; untick play_beginning, set fps to 9
		WallpaperInfo info = new WallpaperInfo(context, context.getPackageManager().queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), android.content.pm.PackageManager.GET_META_DATA).get(0));
		PreferenceActivity settings = Robolectric.buildActivity(Class.forName(info.getSettingsActivity()).asSubclass(PreferenceActivity.class)).setup().get();
		settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
		// Item 1 opens the seek bar dialog; confirming it saves 9 as the fps.
		settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setProgress(9);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets any pending messages run, then drops their frames so only the restarted playback is
		// counted.
		run(0);
		frames.clear();
		engine.onSurfaceChanged(ShadowEngine.holder, 0, 100, 200);
		run(1000);
		// The intro is skipped now that play_beginning is off.
		assertEquals("GBGBGBGBGBG", played());
		//no part1/ to loop
		makeZip(CUSTOM, 2);
		// play_beginning stays unticked in the stored preferences, so a zip holding only part0
		// draws nothing.
		start(100, 200);
		assertEquals("", played());
	}
}
