/*
 * Drives MainActivity's settings screen end to end. It covers the clock preview with its size,
 * position and centring, the colour menu and picker, the invisible and scroll options, built-in
 * and cropped backgrounds, the system wallpaper prompt, the storage permission and the OK button.
 * Tests act through AppTestBase's clicks, drags and menu choices, then check stored preferences,
 * started intents and the preview bitmap's pixels. belowCentre locates a point on the clock face
 * from the stored position and size, so a launch must already have written those preferences.
 * Three nested shadows replace media decoding, the cropper's texture size and the wallpaper
 * manager, but only for the tests that list them in Config.
 */
package com.solvovan.liverostos;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.PicassoProvider;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

public class MainActivityTest extends AppTestBase {

    /**
     * The preview's colour where neither a background picture nor the clock is drawn. Tests use it
     * to show that an area is empty.
     */
    private static final int DEFAULT_BACK = Color.rgb(38, 50, 72);

    /** The preview's pixel straight below the clock's centre, share × the face's base radius away. */
    private int belowCentre(MainActivity activity, float share) {
        // heightPixels / 4 is integer division, done before the float conversion. A height of 470
        // gives 117.
        float halfWidth = app.getResources().getDisplayMetrics().heightPixels / 4;
        float scale = prefs.getFloat("prefClockSize", 0) / 100;
        int x = Math.round(prefs.getFloat("prefClockPosX", 0));
        // Example: with position y 100, size 90 (scale 0.9), radius 117 and share 0.45, the point
        // is 100 + 0.45 × 117 × 0.9 = 147.4, rounded to 147.
        int y = Math.round(prefs.getFloat("prefClockPosY", 0) + share * halfWidth * scale);
        return preview(activity).getPixel(x, y);
    }

    private void drag(MainActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a move is sent, with down time and event time both now and no meta state. No down
        // or up is sent, and the tests show the preview moves the clock on that move alone.
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0);
        activity.findViewById(R.id.imageView).dispatchTouchEvent(move);
        // recycle hands the event back to MotionEvent's pool once it has been dispatched.
        move.recycle();
    }

    @Test
    public void startShowsClockPreviewBannerAndPermissionInfo() {
        MainActivity activity = launch();

        // (5, 5) lies near the top-left corner, away from the clock. 0.45 of the radius below the
        // centre lands on the face, and 1.08 lands on the frame just outside it.
        assertColor(DEFAULT_BACK, preview(activity).getPixel(5, 5));
        assertColor(color(R.color.color_backcolor), belowCentre(activity, 0.45f));
        assertColor(color(R.color.color_outherframe), belowCentre(activity, 1.08f));
        FrameLayout banner = activity.findViewById(R.id.adView_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // launch, unlike launchPermitted, leaves the flag and the permission unset, so the latest
        // dialog must be the need-permission one.
        latestAlert(R.string.txt_need_permission);
    }

    @Test
    public void plusAndMinusResizeTheClockByTwoPerPress() {
        MainActivity activity = launchPermitted();
        click(activity, R.id.btn_plus);
        click(activity, R.id.btn_plus);
        click(activity, R.id.btn_minus);
        // The size is read only after OK, which saves the settings.
        click(activity, R.id.btn_ok);

        // Each press changes the size by 2, so 90 + 2 + 2 − 2 = 92 means the start size is 90.
        assertEquals(92f, prefs.getFloat("prefClockSize", 0), 0);
    }

    @Test
    public void draggingThePreviewMovesTheClock() {
        MainActivity activity = launchPermitted();
        // The drag point becomes the clock's centre: the move to (60, 100) is saved as position
        // (60, 100).
        drag(activity, 60, 100);
        click(activity, R.id.btn_ok);

        assertEquals(60f, prefs.getFloat("prefClockPosX", 0), 0.1f);
        assertEquals(100f, prefs.getFloat("prefClockPosY", 0), 0);
    }

    @Test
    public void centerSnapsTheClockToTheCentreLineAndKeepsDragsOnIt() {
        MainActivity activity = launchPermitted();
        // Half the screen width in pixels, using integer division; this is where the centre line
        // lies.
        int mid = app.getResources().getDisplayMetrics().widthPixels / 2;
        drag(activity, 60, 100);
        click(activity, R.id.btn_center);
        // Once centring is on, the top pixel at mid is no longer the empty colour, so something is
        // now drawn along the centre line.
        assertFalse(near(DEFAULT_BACK, preview(activity).getPixel(mid, 5)));
        // While centred, the drag to x 30 leaves x at mid and only y follows, as the saved values
        // show.
        drag(activity, 30, 150);
        click(activity, R.id.btn_ok);
        assertEquals(mid, prefs.getFloat("prefClockPosX", 0), 0.1f);
        assertEquals(150f, prefs.getFloat("prefClockPosY", 0), 0);

        // On a fresh launch, two presses turn centring on and then off again. The top pixel is
        // then empty and the next drag keeps its own x.
        activity = launchPermitted();
        click(activity, R.id.btn_center);
        click(activity, R.id.btn_center);
        assertColor(DEFAULT_BACK, preview(activity).getPixel(mid, 5));
        drag(activity, 30, 150);
        click(activity, R.id.btn_ok);
        assertEquals(30f, prefs.getFloat("prefClockPosX", 0), 0.1f);
    }

    @Test
    public void eachColourItemOpensThePickerWithItsColourAndStoresTheConfirmedOne() {
        // Items and keys pair by index: the i-th menu item edits the i-th preference.
        int[] items = {R.id.popup_back_color, R.id.popup_border_color, R.id.popup_second_color, R.id.popup_clock_color};
        String[] keys = {"prefBackColor", "prefBorderColor", "prefSecondColor", "prefClockColor"};
        MainActivity activity = launchPermitted();
        for (int i = 0; i < items.length; i++) {
            int before = prefs.getInt(keys[i], 0);
            choose(activity, items[i]);
            // Sliders come in the pre-order of the dialog's views. Index 1 holds red, and 2 and 3
            // are set as green and blue. Index 0 is left alone, and the stored alpha stays as it
            // was.
            ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
            List<SeekBar> sliders = findAll(picker.getWindow().getDecorView(), SeekBar.class);
            // The picker opens at the stored colour, so its red slider shows that colour's red.
            assertEquals(Color.red(before), sliders.get(1).getProgress());
            sliders.get(1).setProgress(10 * i);
            sliders.get(2).setProgress(200);
            sliders.get(3).setProgress(30);
            // The first Button found in the dialog is clicked as the confirm button; clicking it
            // stores the colour.
            find(picker.getWindow().getDecorView(), Button.class).performClick();
            idle();
            // For i = 2, for example, the stored value is the old alpha with red 20, green 200 and
            // blue 30.
            assertEquals(Color.argb(Color.alpha(before), 10 * i, 200, 30), prefs.getInt(keys[i], 0));
        }
        // The face shows the back colour from the first round, where red was 10 × 0 = 0, hence
        // rgb(0, 200, 30).
        assertColor(Color.rgb(0, 200, 30), belowCentre(activity, 0.45f));
    }

    @Test
    public void defaultColoursResetEveryColour() {
        // Non-default colours are stored before launch so the reset is visible, and the face first
        // shows the stored green.
        prefs.edit().putInt("prefBackColor", Color.GREEN).putInt("prefClockColor", Color.RED)
                .putInt("prefSecondColor", Color.BLUE).putInt("prefBorderColor", Color.YELLOW).commit();
        MainActivity activity = launchPermitted();
        assertColor(Color.GREEN, belowCentre(activity, 0.45f));

        choose(activity, R.id.popup_default);

        // Exact equality rather than near, because the reset must store the resource colours
        // unchanged.
        assertEquals(color(R.color.color_backcolor), prefs.getInt("prefBackColor", 0));
        assertEquals(color(R.color.color_hrmin), prefs.getInt("prefClockColor", 0));
        assertEquals(color(R.color.color_second), prefs.getInt("prefSecondColor", 0));
        assertEquals(color(R.color.color_outherframe), prefs.getInt("prefBorderColor", 0));
        assertColor(color(R.color.color_backcolor), belowCentre(activity, 0.45f));
    }

    @Test
    public void invisibleHidesTheFaceAndFrame() {
        MainActivity activity = launchPermitted();
        // After this choice, both the face point and the frame point show only the empty colour.
        choose(activity, R.id.popup_invisible);

        assertColor(DEFAULT_BACK, belowCentre(activity, 0.45f));
        assertColor(DEFAULT_BACK, belowCentre(activity, 1.08f));
        click(activity, R.id.btn_ok);
        assertTrue(prefs.getBoolean("prefIsInvisible", false));
    }

    @Test
    public void scrollItemsShowOnlyOnceTheWallpaperSawRealOffsets() {
        // Without prefOffsetsChangedWorking, both scroll items are left out of the menu. Setting
        // the flag before a new launch makes them appear.
        List<Integer> ids = menuItemIds(launchPermitted());
        assertFalse(ids.contains(R.id.popup_scroll_wallpaper));
        assertFalse(ids.contains(R.id.popup_scroll_clock));

        prefs.edit().putBoolean("prefOffsetsChangedWorking", true).commit();
        ids = menuItemIds(launchPermitted());
        assertTrue(ids.contains(R.id.popup_scroll_wallpaper));
        assertTrue(ids.contains(R.id.popup_scroll_clock));
    }

    @Test
    public void aBackgroundNoWiderThanTheScreenCannotScroll() {
        prefs.edit().putBoolean("prefOffsetsChangedWorking", true).commit();
        MainActivity activity = launchPermitted();
        // With no picture saved, this choice opens the cannot-scroll info, and after OK
        // prefScrollBack is stored as false; the default of true proves the write.
        choose(activity, R.id.popup_scroll_wallpaper);

        AlertDialog info = latestAlert(R.string.txt_back_not_scroll);
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(activity, R.id.btn_ok);
        assertFalse(prefs.getBoolean("prefScrollBack", true));
    }

    @Test
    public void aWideBackgroundAndTheClockScrollWithTheHomePages() throws Exception {
        // A picture three screen widths wide, so scrolling is possible and neither scroll choice
        // should open a dialog.
        saveBackground(Color.MAGENTA, app.getResources().getDisplayMetrics().widthPixels * 3, 400);
        prefs.edit().putBoolean("prefOffsetsChangedWorking", true).commit();
        MainActivity activity = launchPermitted();
        // A saved background brings up the reuse prompt at launch. Clearing recorded dialogs means
        // the null check below sees only dialogs the two choices open.
        ShadowDialog.reset();
        choose(activity, R.id.popup_scroll_wallpaper);
        choose(activity, R.id.popup_scroll_clock);

        assertNull(ShadowDialog.getLatestDialog());
        click(activity, R.id.btn_ok);
        assertTrue(prefs.getBoolean("prefScrollBack", false));
        assertTrue(prefs.getBoolean("prefScrollClock", false));
    }

    /** The host's media store, decoding the picture behind an address as a device does. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowDecodingMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The host has no GPU (EGL) for the cropper to ask its largest texture size; a phone's allows 2048. */
    @Implements(className = "com.canhub.cropper.BitmapUtils")
    public static class ShadowTextureSize {
        @Implementation
        protected int getMaxTextureSize() {
            return 2048;
        }
    }

    /** Runs the main looper, with short real waits for the cropper's background work, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 20 ms, about 30 seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    @Config(shadows = {ShadowDecodingMediaStore.class, ShadowTextureSize.class}, instrumentedPackages = "com.canhub.cropper")
    public void anOwnPictureIsCroppedScaledSavedAndShown() throws Exception {
        MainActivity activity = launchPermitted();
        choose(activity, R.id.popup_wallpaper);

        ShadowActivity shadow = shadowOf(activity);
        // MainActivity starts the cropper for a result. The cropper is then built from that intent
        // by hand, because the next activity does not start on its own here.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        idle();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the source dialog is chosen, and the next assertion shows it starts a
        // GET_CONTENT pick.
        sources.getListView().performItemClick(null, 1, 1);
        idle();
        Intent gallery = shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = new File(app.getCacheDir(), "picked.jpg");
        writePicture(picture, Color.BLUE, 300, 200);
        // The pick answers with the file's address, which ShadowDecodingMediaStore decodes.
        shadowOf(cropper).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        CropImageView view = find(cropper.getWindow().getDecorView(), CropImageView.class);
        // Guidelines on, CENTER scale and a free aspect ratio must reach the crop view.
        assertEquals(CropImageView.Guidelines.ON, view.getGuidelines());
        assertEquals(CropImageView.ScaleType.CENTER, view.getScaleType());
        assertFalse(view.isFixAspectRatio());
        // The image loads in background work, so crop is clicked only once the view knows the
        // image's rectangle.
        waitFor(() -> view.getWholeImageRect() != null);
        shadowOf(cropper).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop);
        waitFor(cropper::isFinishing);
        // The cropper's result code and intent are handed back to MainActivity as the answer to
        // crop.
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();

        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap saved = BitmapFactory.decodeFile(savedBackground().getPath());
        // The saved file is scaled to the screen height, and the 300 × 200 picture's 3:2 ratio is
        // kept; a height of 470 would give 705 × 470.
        assertEquals(height, saved.getHeight());
        assertEquals(height * 3 / 2, saved.getWidth());
        assertColor(Color.BLUE, preview(activity).getPixel(5, 5));
    }

    @Test
    public void theGalleryPutsABuiltInBackgroundIntoThePreview() {
        // Registers Picasso's provider under the app's authority so Picasso has its context before
        // the gallery loads images.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.solvovan.liverostos.com.squareup.picasso");
        MainActivity activity = launchPermitted();
        choose(activity, R.id.pixx_wallpaper);

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        GridView grid = gallery.findViewById(R.id.gridview);
        // The gallery offers three built-in backgrounds, and the first is tapped with row id 0,
        // which finishes the gallery.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertTrue(gallery.isFinishing());
        // The result is returned by hand, as with the cropper.
        shadowOf(activity).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        idle();

        // The colour expected at (5, 5) of the first built-in background, both in the preview and
        // in the file saved from it.
        int back1 = Color.rgb(30, 110, 60);
        assertColor(back1, preview(activity).getPixel(5, 5));
        assertColor(back1, BitmapFactory.decodeFile(savedBackground().getPath()).getPixel(5, 5));
    }

    /**
     * The host's wallpaper manager, handing out the system wallpaper as a device does, or while
     * none is set a built-in one that is not a bitmap.
     */
    @Implements(WallpaperManager.class)
    public static class ShadowSystemWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // The parent shadow keeps what setBitmap stored. Until a bitmap is set, cyan marks the
            // built-in wallpaper, and a ColorDrawable is deliberately not a bitmap.
            Bitmap system = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return system == null ? new ColorDrawable(Color.CYAN) : new BitmapDrawable(null, system);
        }
    }

    @Test
    @Config(shadows = ShadowSystemWallpaper.class)
    public void theReusePromptKeepsTheOldBackgroundOrCopiesTheSystemWallpaper() throws Exception {
        // A saved background makes each launch show the reuse prompt.
        saveBackground(Color.MAGENTA, 200, 400);
        MainActivity activity = launchPermitted();
        // Positive keeps the saved background, so the preview and the file stay magenta.
        latestAlert(R.string.txt_reuse_old_back).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertColor(Color.MAGENTA, preview(activity).getPixel(5, 5));
        assertColor(Color.MAGENTA, BitmapFactory.decodeFile(savedBackground().getPath()).getPixel(5, 5));

        activity = launchPermitted();
        // Negative with no system bitmap set uses the cyan drawable, and only the preview is
        // checked.
        latestAlert(R.string.txt_reuse_old_back).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertColor(Color.CYAN, preview(activity).getPixel(5, 5));

        Bitmap system = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
        system.eraseColor(Color.YELLOW);
        // Once a yellow system bitmap is set, negative copies it, and both the preview and the
        // saved file turn yellow in place of magenta.
        WallpaperManager.getInstance(app).setBitmap(system);
        activity = launchPermitted();
        latestAlert(R.string.txt_reuse_old_back).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertColor(Color.YELLOW, preview(activity).getPixel(5, 5));
        assertColor(Color.YELLOW, BitmapFactory.decodeFile(savedBackground().getPath()).getPixel(5, 5));
    }

    @Test
    public void thePermissionInfoRequestsStorageAndTheAnswerSetsTheFlag() {
        MainActivity activity = launch();
        // Positive on the permission info must request READ_EXTERNAL_STORAGE first.
        latestAlert(R.string.txt_need_permission).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The answer is delivered by calling onRequestPermissionsResult directly with the
        // request's code. A denial leaves prefIsReadPermission false after OK, which the default
        // of true proves was written.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        click(activity, R.id.btn_ok);
        assertFalse(prefs.getBoolean("prefIsReadPermission", true));

        activity = launch();
        // The permission is granted in the shadow as well as reported as granted, matching a
        // device's state; the flag is then stored true.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        click(activity, R.id.btn_ok);
        assertTrue(prefs.getBoolean("prefIsReadPermission", false));
    }

    @Test
    public void okSavesAndOpensTheChooserPresetToTheWallpaper() {
        MainActivity activity = launchPermitted();
        click(activity, R.id.btn_ok);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // With another wallpaper active, OK opens the live wallpaper chooser preset to
        // RostosWallpaper and finishes the screen.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(app, RostosWallpaper.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(activity.isFinishing());
        // The position key only exists once OK has saved the settings.
        assertTrue(prefs.contains("prefClockPosX"));
    }

    @Test
    public void okJustClosesWhileTheWallpaperIsActive() throws Exception {
        // setWallpaperComponent needs this permission. With RostosWallpaper already active, OK
        // starts nothing and only finishes.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, RostosWallpaper.class));
        MainActivity activity = launchPermitted();
        click(activity, R.id.btn_ok);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theInterstitialShowsOnceTheChoicesCountTwo() throws Exception {
        MainActivity activity = launchPermitted();
        choose(activity, R.id.popup_donate);
        choose(activity, R.id.pixx_wallpaper);
        // Donate and the gallery item leave the count at 0, and Default raises it to 1 with an
        // interstitial loaded. The next counted choice, Invisible, puts the count back to 0 and
        // the field to null.
        assertEquals(0, field(activity, "mInterstitialCount"));
        choose(activity, R.id.popup_default);
        assertEquals(1, field(activity, "mInterstitialCount"));
        assertNotNull(field(activity, "adManagerInterstitialAd"));

        choose(activity, R.id.popup_invisible);
        assertEquals(0, field(activity, "mInterstitialCount"));
        assertNull(field(activity, "adManagerInterstitialAd"));
    }
}
