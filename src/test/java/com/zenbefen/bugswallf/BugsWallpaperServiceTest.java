package com.zenbefen.bugswallf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowBaseSurfaceHolder.class)
public class BugsWallpaperServiceTest {
    // The colours of the placeholder drawables.
    static final int BACKGROUND = 0xFF4C8C3C;
    static final int[] LADYBUG = {0xFFE01010, 0xFFB00808, 0xFFFF4040};

    final WallpaperHost host = new WallpaperHost().start();

    static int count(Bitmap frame, Rect area, int... colours) {
        int n = 0;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                for (int colour : colours) {
                    n += frame.getPixel(x, y) == colour ? 1 : 0;
                }
            }
        }
        return n;
    }

    static int count(Bitmap frame, int... colours) {
        return count(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), colours);
    }

    // The bugs crawl in from outside the edges: waits, at most 10 s, until one is on the screen.
    Bitmap waitForLadybug() throws Exception {
        for (int i = 0; i < 50 && (host.surface().lastFrame == null || count(host.surface().lastFrame, LADYBUG) < 500); i++) {
            host.waitReal(200);
        }
        return host.surface().lastFrame;
    }

    @Test
    public void shownWallpaperDrawsFramesAtItsRateUntilHidden() throws Exception {
        host.run("surface 480 800; show");
        Bitmap frame = waitForLadybug();
        assertEquals(480, frame.getWidth());
        assertEquals(800, frame.getHeight());
        assertTrue(count(frame, BACKGROUND) > 480 * 800 / 2);
        assertTrue(count(frame, LADYBUG) >= 500);
        // The stats lines: black text under light text, from y = 110.
        assertTrue(count(frame, new Rect(10, 110, 200, 170), 0xFF000000) > 20);
        assertTrue(count(frame, new Rect(10, 110, 200, 170), 0xFFEEEEFF) > 20);

        int frames = host.service.threadnum;
        host.waitReal(1000);
        assertEquals(50, host.service.threadnum - frames, 2);

        host.run("hide");
        frames = host.service.threadnum;
        host.waitReal(300);
        assertEquals(frames, host.service.threadnum);
    }

    @Test
    public void settingsScreenChangesTheRateAndDemoLocksTheSpeed() throws Exception {
        host.run("surface 480 800; show; wait 500");
        Scene scene = ReflectionHelpers.getField(host.engine, "scene");
        List<Object> animals = new ArrayList<>(ReflectionHelpers.<List<Object>>getField(scene, "animals"));

        host.run("set lbwp_speed 100");
        assertEquals(host.service.getString(R.string.settings_demo_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(3, scene.sceneConfig.speed1);
        assertEquals(10, scene.sceneConfig.speed2);
        assertEquals(animals, ReflectionHelpers.getField(scene, "animals"));

        host.run("set lbwp_refresh 80");
        int frames = host.service.threadnum;
        host.waitReal(1000);
        assertEquals(12.5, host.service.threadnum - frames, 1.5);
    }
}
