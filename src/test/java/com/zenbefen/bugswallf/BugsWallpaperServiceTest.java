/*
 * Robolectric tests that drive the wallpaper through WallpaperHost commands and judge the frames
 * kept by ShadowBaseSurfaceHolder by counting pixels of the placeholder drawables' exact colours.
 * Each test instance starts its own host, and most tests wait in real time for a ladybug to crawl
 * onto a 480 x 800 surface before acting. Engine state is read by reflection from private fields
 * and compared with what a press, scroll or setting should change. Hiding stops drawing, so a hide
 * freezes the last frame for pixel checks.
 */
package com.zenbefen.bugswallf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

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
    static final int[] SPLAT = {0xFFF0E020, 0xFFFF9000};

    final WallpaperHost host = new WallpaperHost().start();

    /**
     * Counts pixels in the half-open area, right and bottom edges excluded, whose colour is any of
     * the given ones; the colours differ, so one pixel adds at most 1. Rect(10, 110, 200, 170)
     * covers 190 x 60 = 11400 pixels.
     */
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

    static boolean isLadybug(int colour) {
        return colour == LADYBUG[0] || colour == LADYBUG[1] || colour == LADYBUG[2];
    }

    // A pixel well inside a drawn ladybug, or null.
    static Point ladybugCentre(Bitmap frame) {
        // Starts 12 pixels in so the four probes 12 away stay inside the bitmap; all five must be
        // ladybug colours, so an edge or a bug only partly on screen is passed over, and the first
        // match in row order wins.
        for (int y = 12; y < frame.getHeight() - 12; y++) {
            for (int x = 12; x < frame.getWidth() - 12; x++) {
                if (isLadybug(frame.getPixel(x, y)) && isLadybug(frame.getPixel(x - 12, y)) && isLadybug(frame.getPixel(x + 12, y))
                        && isLadybug(frame.getPixel(x, y - 12)) && isLadybug(frame.getPixel(x, y + 12))) {
                    return new Point(x, y);
                }
            }
        }
        return null;
    }

    // The bugs crawl in from outside the edges: waits, at most 10 s, until one is on the screen.
    Point waitForLadybug() throws Exception {
        // 50 polls of 200 ms make the 10 s; the frame is null until the engine first posts one.
        for (int i = 0; i < 50; i++) {
            Bitmap frame = host.surface().lastFrame;
            Point centre = frame == null ? null : ladybugCentre(frame);
            if (centre != null) {
                return centre;
            }
            host.waitReal(200);
        }
        throw new AssertionError("no ladybug came on the screen");
    }

    // The centre of a 160 x 160 square of bare background, or null.
    static Point ground(Bitmap frame) {
        // Centres step by 20 over y 200 to 700 and x 80 to 380, so each square, reaching 80 either
        // way, stays inside a 480 x 800 frame; all 25600 pixels must be exactly background.
        for (int y = 200; y < 720; y += 20) {
            for (int x = 80; x < 400; x += 20) {
                if (count(frame, new Rect(x - 80, y - 80, x + 80, y + 80), BACKGROUND) == 160 * 160) {
                    return new Point(x, y);
                }
            }
        }
        return null;
    }

    Scene scene() {
        // Reads the engine's private field named scene, so renaming that field breaks every test
        // that calls this.
        return ReflectionHelpers.getField(host.engine, "scene");
    }

    @Test
    public void shownWallpaperDrawsFramesAtItsRateUntilHidden() throws Exception {
        host.run("surface 480 800; show");
        waitForLadybug();
        Bitmap frame = host.surface().lastFrame;
        assertEquals(480, frame.getWidth());
        assertEquals(800, frame.getHeight());
        assertTrue(count(frame, BACKGROUND) > 480 * 800 / 2);
        assertTrue(count(frame, LADYBUG) >= 500);
        // The stats lines: black text under light text, from y = 110.
        assertTrue(count(frame, new Rect(10, 110, 200, 170), 0xFF000000) > 20);
        assertTrue(count(frame, new Rect(10, 110, 200, 170), 0xFFEEEEFF) > 20);

        int frames = host.service.framecount;
        host.waitReal(1000);
        // About 50 frames in one real second, give or take 2, while shown.
        assertEquals(50, host.service.framecount - frames, 2);

        host.run("hide");
        frames = host.service.framecount;
        host.waitReal(300);
        assertEquals(frames, host.service.framecount);
    }

    @Test
    public void settingsScreenChangesTheRateAndDemoLocksTheSpeed() throws Exception {
        host.run("surface 480 800; show; wait 500");
        Scene scene = scene();
        // A copy, so the check below compares with the bugs as they were, not with the live list.
        List<Object> animals = new ArrayList<>(ReflectionHelpers.<List<Object>>getField(scene, "animals"));

        host.run("set lbwp_speed 100");
        // Speed 100 is refused with the demo message and the speeds stay 3 and 10; the same
        // animals, in order, show the bugs were not rebuilt.
        assertEquals(host.service.getString(R.string.settings_demo_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(3, scene.sceneConfig.speed1);
        assertEquals(10, scene.sceneConfig.speed2);
        assertEquals(animals, ReflectionHelpers.getField(scene, "animals"));

        host.run("set lbwp_refresh 80");
        int frames = host.service.framecount;
        host.waitReal(1000);
        // A refresh of 80 gives 1000 / 80 = 12.5 frames a second, within 1.5.
        assertEquals(12.5, host.service.framecount - frames, 1.5);
    }

    @Test
    public void pageOffsetMovesTheBackgroundAndTheBugs() throws Exception {
        host.run("surface 480 800; show");
        // Waits at most 10 s for 500 ladybug pixels in the right half, which the shift below moves
        // into the left half.
        for (int i = 0; i < 50 && count(host.surface().lastFrame, new Rect(240, 0, 480, 800), LADYBUG) < 500; i++) {
            host.waitReal(200);
        }
        // Two frames in a row, so that the bugs barely move before the next one.
        host.run("hide; show; hide; show; hide");
        Bitmap before = host.surface().lastFrame;
        // Offset 0.5 on a 480-wide surface should move everything 240 pixels left, so a bug pixel
        // at x lands at x - 240.
        host.run("scroll 0.5; show; hide");
        Bitmap after = host.surface().lastFrame;
        int ladybug = 0;
        int moved = 0;
        for (int y = 0; y < 800; y++) {
            for (int x = 240; x < 480; x++) {
                if (isLadybug(before.getPixel(x, y))) {
                    ladybug++;
                    moved += isLadybug(after.getPixel(x - 240, y)) ? 1 : 0;
                }
            }
        }
        assertTrue(ladybug >= 500);
        // More than 90 % must reappear shifted, leaving room for the bugs' own motion over one
        // frame.
        assertTrue(moved > ladybug * 9 / 10);
    }

    @Test
    public void landscapeSurfaceGetsFramesOfItsSizeCoveredByTheBackground() throws Exception {
        host.run("surface 480 800; show; wait 200; surface 800 480; wait 200");
        Bitmap frame = host.surface().lastFrame;
        assertEquals(800, frame.getWidth());
        assertEquals(480, frame.getHeight());
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 800; x++) {
                // Every pixel is opaque: each lock starts on a transparent bitmap, so an uncovered
                // corner would show alpha 0.
                assertEquals(0xFF, Color.alpha(frame.getPixel(x, y)));
            }
        }
        assertTrue(count(frame, BACKGROUND) > 800 * 480 / 2);
    }

    @Test
    public void pressOnALadybugSquashesIt() throws Exception {
        host.run("surface 480 800; show");
        Point bug = waitForLadybug();
        // The live list, so its size after the press shows the removal.
        List<Object> animals = ReflectionHelpers.getField(scene(), "animals");
        int before = animals.size();
        host.run("tap " + bug.x + " " + bug.y);
        // One press squashes every bug under it, most often one.
        long squashed = scene().sceneConfig.totalkilled;
        assertTrue(squashed >= 1);
        // The list shrinks by exactly the squashed count, so the press adds no new bugs.
        assertEquals(before - squashed, animals.size());
        assertTrue(host.vibrator().isVibrating());
        assertEquals(50, host.vibrator().getMilliseconds());
        // 60 ms is about three frames at 50 a second, so the splat has been drawn where the bug
        // was.
        host.waitReal(60);
        int splat = host.surface().lastFrame.getPixel(bug.x, bug.y);
        assertTrue(splat == SPLAT[0] || splat == SPLAT[1]);
    }

    @Test
    public void thirdFingerPressSquashesTheBugUnderThatFinger() throws Exception {
        host.run("surface 480 800; show");
        Point bug = waitForLadybug();
        // Hidden, the bug stays where it was found until the press.
        host.run("hide");
        Point ground = ground(host.surface().lastFrame);
        // Two fingers rest on the ground; the third, pointer index 2, goes down on the bug.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // Pointers 0 and 1 sit at ground.x and ground.x + 40, both inside the 160-pixel square
            // of ground.
            at[i].x = i == 2 ? bug.x : ground.x + 40 * i;
            at[i].y = i == 2 ? bug.y : ground.y;
            at[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // The action carries pointer index 2, so the test passes only when the press is taken from
        // the pointer the action names, not from pointer 0.
        host.engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                3, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(scene().sceneConfig.totalkilled >= 1);
    }

    @Test
    public void pressesOnGroundOrWithSquashOffChangeNothing() throws Exception {
        host.run("surface 480 800; show");
        waitForLadybug();
        host.run("hide");
        Point ground = ground(host.surface().lastFrame);
        // Copied before the ground press, so the check below shows that neither press removed a
        // bug.
        List<Object> animals = new ArrayList<>(ReflectionHelpers.<List<Object>>getField(scene(), "animals"));
        host.run("tap " + ground.x + " " + ground.y);

        host.run("set lbwp_killed false; show");
        Point bug = waitForLadybug();
        // Hidden so the bug cannot move off the press point; with squashing off nothing dies,
        // nothing is removed and nothing vibrates.
        host.run("hide; tap " + bug.x + " " + bug.y);
        assertEquals(0, scene().sceneConfig.totalkilled);
        assertEquals(animals, ReflectionHelpers.getField(scene(), "animals"));
        assertEquals(0, host.vibrator().getMilliseconds());
    }

    @Test
    public void squashedCountIsKeptForTheNextEngine() throws Exception {
        host.run("surface 480 800; show");
        Point bug = waitForLadybug();
        host.run("tap " + bug.x + " " + bug.y);
        long squashed = scene().sceneConfig.totalkilled;
        assertTrue(squashed >= 1);
        // restart destroys the engine and makes a new one, so the count must outlive the engine
        // that counted it.
        host.run("hide; restart");
        assertEquals(squashed, scene().sceneConfig.totalkilled);
    }

    @Test
    public void splatFadesAQuarterSecondAStepAndIsDroppedWhenFaded() throws Exception {
        host.run("surface 480 800; show; hide");
        Scene scene = scene();
        // AnimalChoff is an inner class and needs the scene; this splat stays out of the list
        // until the drop check below.
        Scene.AnimalChoff splat = scene.new AnimalChoff(new PointF(100, 100), 0, 0);
        splat.Trans(1000);
        splat.Trans(1249);
        // 249 ms after the first call the step is still 0; at 250 ms it becomes 1 and stays there
        // at 400 ms.
        assertEquals(0, splat.trans);
        splat.Trans(1250);
        splat.Trans(1400);
        assertEquals(1, splat.trans);
        for (long t = 1500; t < 20000; t += 250) {
            splat.Trans(t);
        }
        // Steps every 250 ms up to 20 s stop at the last one, NUMTRANS - 1.
        assertEquals(scene.NUMTRANS - 1, splat.trans);

        List<Scene.AnimalChoff> splats = ReflectionHelpers.getField(scene, "animalschoff");
        Scene.AnimalChoff fresh = scene.new AnimalChoff(new PointF(200, 200), 1, 0);
        splats.add(splat);
        splats.add(fresh);
        scene.render();
        // render drops the fully faded splat and keeps the fresh one.
        assertEquals(List.of(fresh), splats);
    }

    @Test
    public void bugsAreRefilledOnlyWhenFewerThanNumber1Remain() throws Exception {
        host.run("surface 480 800; show; hide");
        Scene scene = scene();
        List<Object> animals = ReflectionHelpers.getField(scene, "animals");
        int number2 = scene.sceneConfig.number2;
        // A fill lands between number2 - number2 / 4 + 1 and number2; with number2 = 10, integer
        // division gives 9 to 10.
        assertTrue(animals.size() >= number2 - number2 / 4 + 1 && animals.size() <= number2);

        // Trimmed to exactly number1 bugs, render must not refill; emptied, it refills into the
        // same range.
        animals.subList(scene.sceneConfig.number1, animals.size()).clear();
        scene.render();
        assertEquals(scene.sceneConfig.number1, animals.size());
        animals.clear();
        scene.render();
        assertTrue(animals.size() >= number2 - number2 / 4 + 1 && animals.size() <= number2);
    }

    @Test
    public void demoKeepsBackgroundSizeNumberAndSpeedWhateverTheFileHolds() {
        Scene.SceneConfig config = scene().sceneConfig;
        int size = config.tamladybugs;
        SharedPreferences prefs = host.service.getSharedPreferences("lbwp_settings", Context.MODE_PRIVATE);
        prefs.edit().putString("lbwp_back", "back5").putString("lbwp_size", "12")
                .putString("lbwp_num", "35").putString("lbwp_speed", "100").commit();
        config.Set_back(prefs);
        config.Set_size(prefs);
        config.Set_num(prefs);
        config.Set_speed(prefs);
        assertEquals("back2", config.backname);
        assertEquals(size, config.tamladybugs);
        assertEquals(1, config.number1);
        assertEquals(10, config.number2);
        assertEquals(3, config.speed1);
        assertEquals(10, config.speed2);

        prefs.edit().putString("lbwp_back", "back9").commit();
        config.Set_back(prefs);
        assertEquals("back2", config.backname);
    }
}
