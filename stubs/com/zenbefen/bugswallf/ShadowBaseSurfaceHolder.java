/*
 * Stand-in for Android's part: the surface that the system attaches to a wallpaper engine.
 * Robolectric attaches none, so the engine's holder would lock no canvas. This shadow of
 * com.android.internal.view.BaseSurfaceHolder gives a canvas on a bitmap of the holder's surface
 * frame size, and keeps the bitmap posted last as the frame shown.
 */
package com.zenbefen.bugswallf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder {
    @RealObject
    private SurfaceHolder holder;
    private Bitmap drawing;
    public Bitmap lastFrame;

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
        Rect frame = holder.getSurfaceFrame();
        drawing = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        return new Canvas(drawing);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        // Ignores its canvas and shows the latest lock's bitmap; Android's Surface rejects a
        // canvas it did not lock.
        lastFrame = drawing;
    }
}
