/*
 * Stand-in for Android's part: what the system does to a live wallpaper, which Robolectric
 * cannot do by itself. It binds BugsWallpaperService, takes an engine and hands it the engine's
 * own surface holder (drawn by ShadowBaseSurfaceHolder), then runs commands separated by ';':
 *   surface W H   the surface becomes W x H, then onSurfaceChanged
 *   show | hide   onVisibilityChanged(true | false)
 *   wait MS       MS ms of real time pass while the main looper runs
 *   scroll X      the home screen stands at page offset X (0 to 1)
 *   tap X Y       a press at X,Y
 *   shot FILE     the last frame written as PNG
 *   restart       onDestroy, then a new engine with onCreate and the last surface size
 *   set KEY VALUE the settings screen opens and the user picks VALUE for KEY
 * Started as: mvn -q test -Dtest=WallpaperHost -Dcommands="surface 480 800; show; wait 3000; shot target/wallpaper.png"
 */
package com.zenbefen.bugswallf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowBaseSurfaceHolder.class)
public class WallpaperHost {
    public BugsWallpaperService service;
    public WallpaperService.Engine engine;
    private int width;
    private int height;

    public WallpaperHost start() {
        service = Robolectric.setupService(BugsWallpaperService.class);
        engine = service.onCreateEngine();
        // Android calls onCreate while attaching the engine to a window; here it is called
        // directly.
        engine.onCreate(engine.getSurfaceHolder());
        return this;
    }

    public ShadowBaseSurfaceHolder surface() {
        return Shadow.extract(engine.getSurfaceHolder());
    }

    public void run(String commands) throws Exception {
        for (String command : commands.split(";")) {
            if (!command.isBlank()) {
                System.out.println(command(command.trim()));
            }
        }
    }

    public String command(String command) throws Exception {
        String[] a = command.split("\\s+");
        int toasts = ShadowToast.shownToastCount();
        switch (a[0]) {
            case "surface":
                width = Integer.parseInt(a[1]);
                height = Integer.parseInt(a[2]);
                ((BaseSurfaceHolder) engine.getSurfaceHolder()).setSurfaceFrameSize(width, height);
                // Android calls onSurfaceCreated before the first onSurfaceChanged; this host
                // never calls it.
                engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
                break;
            case "show":
            case "hide":
                engine.onVisibilityChanged(a[0].equals("show"));
                break;
            case "wait":
                waitReal(Long.parseLong(a[1]));
                break;
            case "scroll":
                // Only the x offset is passed; steps and pixel offsets are always 0, where Android
                // passes what the launcher reports.
                engine.onOffsetsChanged(Float.parseFloat(a[1]), 0, 0, 0, 0, 0);
                break;
            case "tap":
                long now = SystemClock.uptimeMillis();
                // Only the down event is sent; a real press ends with an up event, which never
                // comes here.
                MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Float.parseFloat(a[1]), Float.parseFloat(a[2]), 0);
                engine.onTouchEvent(event);
                event.recycle();
                break;
            case "shot":
                try (FileOutputStream out = new FileOutputStream(a[1])) {
                    surface().lastFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            case "restart":
                // Android's detach first reports the engine hidden and its surface destroyed; this
                // calls onDestroy alone.
                engine.onDestroy();
                engine = service.onCreateEngine();
                engine.onCreate(engine.getSurfaceHolder());
                if (width > 0) {
                    command("surface " + width + " " + height);
                }
                break;
            case "set":
                ActivityController<BugsWallpaperSettings> settings = Robolectric.buildActivity(BugsWallpaperSettings.class).setup();
                Preference preference = settings.get().findPreference(a[1]);
                if (preference instanceof ListPreference) {
                    ((ListPreference) preference).setValue(a[2]);
                } else {
                    ((TwoStatePreference) preference).setChecked(Boolean.parseBoolean(a[2]));
                }
                settings.pause().stop().destroy();
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
        String line = command + " | frames " + service.framecount;
        if (ShadowToast.shownToastCount() > toasts) {
            line += " | toast: " + ShadowToast.getTextOfLatestToast();
        }
        if (vibrator().isVibrating()) {
            line += " | vibrating " + vibrator().getMilliseconds() + " ms";
        }
        return line;
    }

    public ShadowVibrator vibrator() {
        return shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE));
    }

    // Real time passes, and the main looper's clock follows it, so frames come at the wallpaper's
    // own rate and the bugs, timed by System.currentTimeMillis, move.
    public void waitReal(long millis) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (last < end) {
            Thread.sleep(Math.min(5, end - last));
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    @Test
    public void runCommands() throws Exception {
        start().run(System.getProperty("commands", "surface 480 800; show; wait 3000; shot target/wallpaper.png"));
    }
}
