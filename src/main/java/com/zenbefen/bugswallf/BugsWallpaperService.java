/*
 * Runs a live wallpaper whose engine passes surface, offset, touch and preference events to a
 * Scene and drives its rendering with a Runnable that reposts itself on a Handler. The service
 * builds each engine and calls initialize before returning it, so the context and scene exist when
 * the framework later calls onCreate. The Handler, frame counter and refresh delay are service
 * fields shared by every engine.
 */
package com.zenbefen.bugswallf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class BugsWallpaperService extends WallpaperService {

    private Handler handler = null;
    
    public int framecount = 0;

	/**
	 * Delay in milliseconds between frames; the default "20" gives 20 ms, so at most about 50
	 * frames per second.
	 */
	public long MILLISRATE=20;
	public final String MILLISRATE_DEFAULT = "20";

    public final String SHAREDPREFERENCES = "lbwp_settings";

	private class BugsWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private Scene scene;
		Context _context;
		void initialize(Context con, BugsWallpaperService ser) {
			_context=con;

			scene = new Scene();
			scene.initialize(con,getSurfaceHolder(), ser);
		}


		private boolean visible = false;
		private final Runnable drawRunnable = new Runnable() {
	        	public void run() {
	        	    	drawScene();
	        	}
		};


 	
		// Renders one frame and reschedules itself while the wallpaper is visible.
		private void drawScene() {
			framecount++;
			scene.render();
		    	// Dropping any pending post first keeps a single redraw chain when
		    	// onVisibilityChanged calls this while a frame is already queued.
		    	handler.removeCallbacks(drawRunnable);
		    	if (visible == true) {
		        	handler.postDelayed(drawRunnable, MILLISRATE);
		    	}
		}
		
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	        if(key.equals("lbwp_refresh")) {
                // The preference is stored as a string, so it is parsed here; the new delay takes
                // effect at the next post.
                MILLISRATE = Long.parseLong(sharedPreferences.getString(key, MILLISRATE_DEFAULT));
				Log.d("@@@WALL", "PREF refresh="+MILLISRATE);
	        }

			scene.MYonSharedPreferenceChanged(sharedPreferences,key);
	    }

		@Override
		public void onDestroy() {
			super.onDestroy();
		  	// Callbacks are removed before the scene is uninitialized so no queued frame renders
		  	// into it afterward.
		  	handler.removeCallbacks(drawRunnable);
	        scene.uninitialize();
			_context.getSharedPreferences(SHAREDPREFERENCES, 0).unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
		    super.onCreate(surfaceHolder);
	        setTouchEventsEnabled(true);
        // Depends on initialize having already set _context; the saved delay is read before the
        // first frame is drawn.
        final SharedPreferences prefs = _context.getSharedPreferences(SHAREDPREFERENCES, 0);
	    MILLISRATE = Long.parseLong(prefs.getString("lbwp_refresh", MILLISRATE_DEFAULT));
	    	prefs.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			scene.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		    	super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			scene.onSurfaceChanged(width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}
	
		@Override
		public void onVisibilityChanged(boolean visible) {
		    super.onVisibilityChanged(visible);
		    // Stored before drawScene runs so its visibility check reposts the next frame.
		    this.visible = visible;
		    if (visible) {
	        		drawScene();
		    } else {
		        	handler.removeCallbacks(drawRunnable);
		    }
		}

        @Override
        public void onTouchEvent(MotionEvent event) {
            scene.onTouch(event);
        }

	}

	public BugsWallpaperService() {
	    	super();
	    	// A Handler built without arguments uses the constructing thread's Looper, so every
	    	// frame runs on that thread.
	    	handler = new Handler();
	}

	@Override
	public Engine onCreateEngine() {
		BugsWallpaperEngine engine = new BugsWallpaperEngine();
		engine.initialize(this,this);
		return engine;
	}

}
