/*
 * Exercises the live wallpaper engine under Robolectric. Each test stores preferences, and
 * sometimes a sticky battery broadcast or a saved background, then starts one engine through
 * startWallpaper. It then draws one frame through the engine's private drawFace onto a recording
 * Frame canvas and checks what was drawn. The main looper's queue shows whether a redraw is
 * scheduled, and stopWallpaper hides and destroys the engine after each test.
 */
package com.solvovan.liverostos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WallpaperTest extends AppTestBase {

    /**
     * Offsets in the tests are given in multiples of this width, because the engine's surface is
     * sized to these metrics.
     */
    private final DisplayMetrics screen = app.getResources().getDisplayMetrics();
    private WallpaperService.Engine engine;

    /** Starts the wallpaper with one engine, as a device's wallpaper host does. */
    private void startWallpaper() {
        WallpaperService service = Robolectric.setupService(RostosWallpaper.class);
        engine = service.onCreateEngine();
        // The host's order is create, size the surface to the full screen, then show. The first
        // test finds a redraw queued one second ahead once the engine is visible.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, screen.widthPixels, screen.heightPixels);
        engine.onVisibilityChanged(true);
        idle();
    }

    @After
    public void stopWallpaper() {
        // engine stays null if a test fails before startWallpaper assigns it.
        if (engine == null) return;
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    /** A canvas that keeps what the face draws on it. */
    private static class Frame extends Canvas {
        /**
         * Keyed by string, so a text drawn twice keeps only the colour of its last draw.
         */
        final Map<String, Integer> texts = new HashMap<>();
        final List<Integer> circles = new ArrayList<>();
        /**
         * Only dx is kept, one entry per translate call, in call order.
         */
        final List<Float> shifts = new ArrayList<>();
        /**
         * Only the last x scale survives.
         */
        float scale;
        float backgroundLeft;

        Frame(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.put(text, paint.getColor());
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles.add(paint.getColor());
            super.drawCircle(cx, cy, radius, paint);
        }

        @Override
        public void translate(float dx, float dy) {
            shifts.add(dx);
            super.translate(dx, dy);
        }

        @Override
        public void scale(float sx, float sy) {
            scale = sx;
            super.scale(sx, sy);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            backgroundLeft = left;
            super.drawBitmap(bitmap, left, top, paint);
        }
    }

    /** One frame of the engine's face; the host's surface gives no canvas to look at. */
    private Frame frame() throws Exception {
        // getDeclaredMethod finds drawFace only if the engine's own runtime class declares it with
        // exactly one Canvas parameter.
        Method drawFace = engine.getClass().getDeclaredMethod("drawFace", Canvas.class);
        drawFace.setAccessible(true);
        Frame frame = new Frame(screen.widthPixels, screen.heightPixels);
        // Any exception from drawFace reaches the test wrapped in an InvocationTargetException.
        drawFace.invoke(engine, frame);
        return frame;
    }

    @Test
    public void theWallpaperDrawsTimeDateAndBatteryAndRedrawsEverySecondWhileVisible() throws Exception {
        // The broadcast is sent before the engine starts, so level 57 is already there when the
        // engine starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        startWallpaper();
        Frame frame = frame();

        Calendar now = Calendar.getInstance();
        // The expected date is the short day name, a space and the day of month, upper-cased on
        // the next line, for example "MON 5".
        String date = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + " " + now.get(Calendar.DAY_OF_MONTH);
        assertTrue(frame.texts.containsKey(date.toUpperCase()));
        assertTrue(frame.texts.containsKey("57%"));
        assertTrue(frame.texts.containsKey("ROSTOS"));
        assertEquals(Duration.ofSeconds(1), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(android.os.SystemClock.uptimeMillis()));

        engine.onVisibilityChanged(false);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // With nothing queued, the shadow looper reports Duration.ZERO, so hiding the engine
        // leaves no redraw pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aSettingsChangeReloadsTheFace() throws Exception {
        startWallpaper();
        // The values are stored after the start, and the frame still shows them, so a change takes
        // effect without restarting. A size of 50 yields a scale of 0.5.
        prefs.edit().putInt("prefClockColor", Color.GREEN).putFloat("prefClockSize", 50).apply();
        Frame frame = frame();

        assertEquals(Color.GREEN, (int) frame.texts.get("ROSTOS"));
        assertEquals(0.5f, frame.scale, 0);
    }

    @Test
    public void unsetColoursAndAStoredOneFallBackToTheDefaultsAndANegativeSizeTo90() throws Exception {
        // Back colour 1 still draws the default, blue is kept for the border, an unset clock
        // colour gives the default, and size -4 gives scale 0.9.
        prefs.edit().putInt("prefBackColor", 1).putInt("prefBorderColor", Color.BLUE).putFloat("prefClockSize", -4).commit();
        startWallpaper();
        Frame frame = frame();

        // The first circle drawn carries the back colour and the last one the border colour.
        assertEquals(color(R.color.color_backcolor), (int) frame.circles.get(0));
        assertEquals(Color.BLUE, (int) frame.circles.get(frame.circles.size() - 1));
        assertEquals(color(R.color.color_hrmin), (int) frame.texts.get("ROSTOS"));
        assertEquals(0.9f, frame.scale, 0);

        prefs.edit().putFloat("prefClockSize", 0).commit();
        // A size of 0 is kept as given, with no fallback, and it reaches a fresh frame without a
        // restart.
        assertEquals(0f, frame().scale, 0);
    }

    @Test
    public void offsetsCountOnlyOnceARealOneCameAndThenScrollTheBackgroundAndClock() throws Exception {
        // The background is three screens wide, so it can shift by up to two screen widths.
        saveBackground(Color.MAGENTA, screen.widthPixels * 3, screen.heightPixels);
        prefs.edit().putBoolean("prefIsReadPermission", true).putBoolean("prefScrollBack", true)
                .putBoolean("prefScrollClock", true).commit();
        startWallpaper();
        engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -2 * screen.widthPixels, 0);
        // Neither of the first two calls sets the flag, and the background stays at left 0.
        assertFalse(prefs.getBoolean("prefOffsetsChangedWorking", false));
        assertEquals(0f, frame().backgroundLeft, 0);

        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -screen.widthPixels, 0);
        assertTrue(prefs.getBoolean("prefOffsetsChangedWorking", false));
        // left = -xOffset × (3w - w). Here 0.25 × 2w gives -0.5w, and at 0.5 the next call gives
        // -w.
        assertEquals(-0.5f * screen.widthPixels, frame().backgroundLeft, 1);
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -2 * screen.widthPixels, 0);
        assertEquals(-1f * screen.widthPixels, frame().backgroundLeft, 1);
        // A single translation is recorded at this point.
        assertEquals(1, frame().shifts.size());

        for (int page = 0; page < 5; page++) engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, -3 * screen.widthPixels, 0);
        // Five identical calls at -3w end with a second translation of -15w, five times that
        // offset.
        assertEquals(-15f * screen.widthPixels, frame().shifts.get(1), 1);

        engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
        // All-zero offsets leave only one translation again.
        assertEquals(1, frame().shifts.size());
    }

    @Test
    public void aPictureKeptWithoutThePermissionFlagStillScrollsOnceScrollingIsTurnedOn() throws Exception {
        saveBackground(Color.MAGENTA, screen.widthPixels * 3, screen.heightPixels);
        prefs.edit().putBoolean("prefIsReadPermission", true).putBoolean("prefOffsetsChangedWorking", true).commit();
        startWallpaper();
        // The permission flag is cleared after the start while scrolling is turned on. At 0.5 the
        // left edge is still -0.5 × 2w = -w.
        prefs.edit().putBoolean("prefIsReadPermission", false).putBoolean("prefScrollBack", true).commit();
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -2 * screen.widthPixels, 0);

        assertEquals(-1f * screen.widthPixels, frame().backgroundLeft, 1);
    }
}
