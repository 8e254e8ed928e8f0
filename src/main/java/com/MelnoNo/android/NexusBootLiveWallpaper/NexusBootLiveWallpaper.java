/*
 * Plays the PNG frames of a boot-animation zip as a looping live wallpaper. The engine opens
 * /sdcard/nexusboot.zip, or falls back to the system boot animation, and keeps an enumeration of
 * its entries as a cursor. Each drawFrame call asks getNextZipEntry for the next PNG, decodes and
 * scales it, draws it on black, and reposts itself on the handler while the wallpaper is visible.
 * Preference changes update static fields read by the entry walk and the frame delay, and a
 * surface change flags a restart from the first entry.
 */
package com.MelnoNo.android.NexusBootLiveWallpaper;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NexusBootLiveWallpaper extends WallpaperService {
	private final Handler mHandler = new Handler();
	public static boolean mPlayBeginning = true;
	/**
	 * Holds the fps preference plus one and is used as the divisor of the frame delay.
	 */
	public static int mUserFPS = 30;
	public static boolean mStreched = false;
	public static final String SHARED_PREFS_NAME="NexusBootWallpaperSettings";

	@Override
	public Engine onCreateEngine() {
		return new NexusBootEngine();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class NexusBootEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private final Paint mPaint = new Paint();
		/**
		 * Fixed drawing size used in portrait and for centring the frame.
		 */
		private int animHeight = 256;
		private int animWidth = 512;

		private int mLeft;
		private int mTop;

		private ZipFile srcZip;
		/**
		 * Acts as the playback cursor; it is replaced with a fresh enumeration whenever it runs
		 * out or a reset is requested.
		 */
		private Enumeration<? extends ZipEntry> zipEntries;
		
		private boolean resetAnimation = false;
		private boolean introComplete = false;
		
		private boolean mVisible;
		
		NexusBootEngine() {
			mPaint.setColor(Color.WHITE);
			mPaint.setAntiAlias(true);
			
			// listen for changes to preferences
			mPrefs = NexusBootLiveWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		    // Registers before the first read so later edits also reach this engine.
		    mPrefs.registerOnSharedPreferenceChangeListener(this);
		    
		    // read the current preferences values
		    onSharedPreferenceChanged(mPrefs, null);
		    
		    //try getting the NexusBoot animation
		    try{
				try {
					// If neither zip opens, srcZip stays null, getNextZipEntry returns null, and
					// frames keep being scheduled without drawing.
					srcZip = new ZipFile("/sdcard/nexusboot.zip");
					zipEntries = srcZip.entries();
				} catch (FileNotFoundException | java.nio.file.NoSuchFileException e) {
					//if it doesn't exist set it to default /system boot animation
					srcZip = new ZipFile("/system/media/bootanimation.zip");
					zipEntries = srcZip.entries();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		    
		    //set it to not have played the intro yet
		    introComplete = false;
		}

		private final Runnable mDrawNexusBoot = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		public Bitmap currentBitmap = null;
		public Bitmap rotatedBitmap = null;
		public Bitmap scaledBitmap = null;
		
		/**
		 * Returns the next PNG entry and wraps to the start when entries run out. Once the intro
		 * is done or play_beginning is off, only names starting with "part1" are accepted. After
		 * more rejections than the zip has entries it returns null, so a 10-entry zip with no PNG
		 * gives null on the 11th rejection.
		 */
		ZipEntry getNextZipEntry() 
		{
	        if(srcZip != null)
	        {
	        	if(resetAnimation)
	        	{
	        		//make sure it never resets twice in a row
	        		resetAnimation = false;
	        		introComplete = false;
	        		zipEntries = srcZip.entries();
	        	}
	        		
	        	//if the entries have run out we need to reset them
	        	if (!(zipEntries.hasMoreElements()))
		        {
		        	zipEntries = srcZip.entries();
		        }
		        
	        	//loop through skipping entries if we have set that option (play_beginning)
	        	ZipEntry currentEntry = zipEntries.nextElement();
	        	int skipped = 0;
				while(!(currentEntry.getName().endsWith(".png")) || ((introComplete || !mPlayBeginning) && !currentEntry.getName().startsWith("part1")))
				{
					//nothing to play
					if(++skipped > srcZip.size())
						return null;
					// Passing the part1 directory entry marks the intro as played, so later wraps
					// skip the earlier parts.
					if(currentEntry.getName().equals("part1/"))
					{
						//after the intro images skip some images
						introComplete = true;
					}
					if (!(zipEntries.hasMoreElements()))
			        {
			        	zipEntries = srcZip.entries();
			        }
					currentEntry=zipEntries.nextElement();
				}
				return currentEntry;
			}
	        return null;
		}
		
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawNexusBoot);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				// Stops the loop; onVisibilityChanged(true) restarts it by drawing directly.
				mHandler.removeCallbacks(mDrawNexusBoot);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Set before drawFrame so the redraw for the new size starts from the first entry.
			resetAnimation = true;
			
			super.onSurfaceChanged(holder, format, width, height);
			// Centres the box, so a width of 1080 gives mLeft = 540 - 256 = 284.
			mLeft = (width / 2) - (animWidth / 2);
			mTop = (height / 2) - (animHeight / 2);
			drawFrame();
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			mVisible = false;
			mHandler.removeCallbacks(mDrawNexusBoot);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
		}
		
		void drawFrame() {
			
		    final SurfaceHolder holder = getSurfaceHolder();
		
		    Canvas c = null;
		    try {
				ZipEntry entry = getNextZipEntry();
				if(entry != null)
				{
					final int orientation = getResources().getConfiguration().orientation;
					
					currentBitmap = BitmapFactory.decodeStream(srcZip.getInputStream(entry));
					
					c = holder.lockCanvas();
					if (c != null) {
						
						// landscape fills the whole canvas, otherwise scale to the animation size
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							scaledBitmap = Bitmap.createScaledBitmap(currentBitmap, c.getWidth(), c.getHeight(), true);
						} else {
							scaledBitmap = Bitmap.createScaledBitmap(currentBitmap, animWidth, animHeight, true);
						}
						
						c.drawColor(Color.BLACK);
						if(scaledBitmap != null)
						{
							if(orientation == Configuration.ORIENTATION_PORTRAIT)
							{
								c.drawBitmap(scaledBitmap, mLeft, mTop, mPaint);
							}
							else
							{
								c.drawBitmap(scaledBitmap, 0, 0, mPaint);
							}
						}
					}
				}
		    } catch (final Exception ex) {
		    	// A failed decode or draw is only logged; the canvas is still posted and the next
		    	// frame is still scheduled.
		    	ex.printStackTrace();
		    } finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		    
			// Clears any pending callback first so only one frame loop is ever queued.
			mHandler.removeCallbacks(mDrawNexusBoot);
		    if(mVisible) {
		    	// Integer milliseconds, so the default preference 30 gives mUserFPS 31 and a 32 ms
		    	// delay.
		    	mHandler.postDelayed(mDrawNexusBoot, 1000 / mUserFPS);
		    }
		}
		
		private SharedPreferences mPrefs;
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			mPlayBeginning = prefs.getBoolean("play_beginning", true);
	    	// The +1 turns a stored 0 into a 1000 ms delay instead of a division by zero.
	    	mUserFPS = (prefs.getInt("fps", 30)+1);
		}
	}
}
