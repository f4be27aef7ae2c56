/*
 * Previews a clock face over a background picture and lets the user place, resize, center and
 * recolor it before handing off to the system live-wallpaper picker. Settings live in the default
 * shared preferences: getUserSettings loads them, and every change goes through saveUserSettings,
 * which writes them, rebuilds all paints in init and redraws through drawBackground and drawFace
 * into one screen-sized bitmap. The background comes from a cropped image, a gallery screen
 * result, the current system wallpaper or a bundled drawable, and is cached as a JPEG in a private
 * directory. Banner and interstitial ads run only while the donate flag is false. onCreate must
 * set the sizes, the image view, the canvas and the preferences before getUserSettings runs,
 * because that call already draws the first frame.
 */
package com.solvovan.liverostos;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class MainActivity extends AppCompatActivity {

    private MyBillingService billing;
    private ImageView mIvMainScreen;

    /**
     * Only read from and written back to preferences here; nothing in this class draws differently
     * because of it.
     */
    private int mAktTheme;
    private int mWidth;
    private int mHeight;
    /**
     * Set to a quarter of the height including the navigation bar, and used as the base radius for
     * all face geometry, so the clock scales with the screen height rather than its width.
     */
    private int mHalfWidth;
    /**
     * Half a percent of mHalfWidth, multiplied into every text size and stroke width in init. With
     * mHalfWidth 600 it is 3, so the name text becomes 22 × 3 = 66 px.
     */
    private float mSizeKorr;
    /**
     * The four colors use 1 as an "unset" marker when read from preferences; getUserSettings swaps
     * that marker for the matching color resource.
     */
    private int mBackColor;
    private int mSecondColor;
    private int mClockColor;
    private int mOutherFrameColor;
    private final int REQUEST_CODE_SOME_FEATURES_PERMISSIONS = 55;
    private boolean mIsReadPermission = false;
    private boolean mIsCroppedPhoto = false;
    /**
     * Starts true so the first drawBackground loads the stored background; drawBackground and
     * saveImageToInternalStorage clear it again.
     */
    private boolean mIsChangedBckgrd = true;
    /**
     * While set, the clock's X position is pinned to the horizontal middle of the screen, both by
     * the center button and while dragging.
     */
    private boolean mIsCenterLine = false;
    private boolean mIsDonate = false;
    private boolean mIsScrollBack = false;
    private boolean mIsScrollClock = false;
    private boolean mIsInvisible = false;
    /**
     * Read from preferences only, never written here; when false the two scroll entries are
     * removed from the popup menu.
     */
    private boolean isOnOffsetsChangedWorking = false;
    /**
     * Both stay -1 only until getUserSettings replaces them with the stored position or with the
     * screen center.
     */
    private float mClockPosX = -1;
    private float mClockPosY = -1;
    /**
     * A percentage: drawFace divides it by 100 to get the canvas scale factor.
     */
    private float mClockSize;
    /**
     * mBackgroundImage is what drawFace paints; mBackgroundImageOrig is the loaded source, and
     * drawBackground copies the reference from it before each draw.
     */
    private Bitmap mBackgroundImage;
    private Bitmap mBackgroundImageOrig;
    /**
     * Counts popup menu actions; once it reaches 2 and an interstitial is loaded, the ad is shown
     * and the count resets.
     */
    private int mInterstitialCount = 0;
    private ColorPickerDialog colorPickerDialog;
    private WallpaperInfo mAktWallpaper ;
    private SharedPreferences mSharedPrefs;
    /**
     * The one display bitmap and its canvas: drawFace paints every frame into it and the image
     * view shows it, so no new bitmap is allocated per redraw.
     */
    private Bitmap bmp;
    private Canvas canvas;

    /**
     * Reused by showHour and showMinutes, which reset them before each use.
     */
    private Path pathHrOuter;
    private Path pathMinOuter;

    private Paint mBackgroundPaint;
    private Paint mCenterLinePaint;
    private Paint mTextPaintZiffernL;
    private Paint mTextPaintZiffernS;
    private Paint mTextPaintName;
    private Paint mTextPaintSmall;
    private Paint mHandPaintSecondsOuter;
    private Paint mHandPaintSecondsInner;
    private Paint mHandPaintSecondsCenter;
    private Paint mHandPaintMinOuter;
    private Paint mHandPaintHrOuter;
    private Paint mHandPaintDate;
    private Paint mHandPaintDay;
    private Paint mHandPaintOutherFrame;
    private AdView mAdView;
    private AdManagerInterstitialAd adManagerInterstitialAd;


    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        billing = MyBillingService.getInstance(this);
        // Get screen dimensions...
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The display bitmap is created from these raw metrics, before mHeight is enlarged by the
        // navigation bar below.
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;

        mIvMainScreen = findViewById(R.id.imageView);
        bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmp);
        mIvMainScreen.setImageBitmap(bmp);

        // Adding the navigation bar height afterwards leaves the display bitmap at the visible
        // size while face geometry and background scaling use the full height. For example, 2200 +
        // 140 = 2340 gives mHalfWidth 585.
        Point p = Utils.getNavigationBarSize(getBaseContext());
        if (p.y > 0) {
            mHeight = mHeight + p.y;
        }

        mHalfWidth = mHeight / 4;
        mSizeKorr = mHalfWidth * 0.005f;

        // Must be set before getUserSettings, which reads and writes through it.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns null when no live wallpaper is active, which the checks below handle as their
        // own case.
        mAktWallpaper = WallpaperManager.getInstance(this).getWallpaperInfo();

        ImageButton ibtMinus = findViewById(R.id.btn_minus);
        ImageButton ibtPlus = findViewById(R.id.btn_plus);
        ImageButton ibtColor = findViewById(R.id.btn_sel_col);
        Button btnCenter = findViewById(R.id.btn_center);
        Button btnOk = findViewById(R.id.btn_ok);

        // Besides loading settings, this ends in saveUserSettings, so it also creates the paints
        // and draws the first preview, and it may open the permission dialog.
        getUserSettings();//get mIsReadPermission

        // A cached background is offered for reuse only when this package is not the active live
        // wallpaper; when no live wallpaper is active the same check runs in the else branch.
        if(mAktWallpaper!=null)
        {
            if(!mAktWallpaper.getPackageName().equals("com.solvovan.liverostos"))
            {
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File file = new File(directory, "background.jpg");
                if (fileExists(file.toString())) showReuseOldBack(); //alter Hintergrund gefunden

            }
        }
        else
            {
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File file = new File(directory, "background.jpg");
                if (fileExists(file.toString())) showReuseOldBack(); //alter Hintergrund gefunden
            }

        // A single handler serves all five buttons and branches on the view id; every press first
        // asks for the read permission if it is still missing.
        View.OnClickListener clhandler = view -> {
            // ask for read permission first
            if (!mIsReadPermission) getPermissions();
            int id = view.getId();
            // Settings are saved before leaving. If this package is already the active live
            // wallpaper the activity only closes; otherwise the system picker is opened with this
            // wallpaper preselected.
            if (id == R.id.btn_ok) {
                saveUserSettings();
                if(mAktWallpaper!=null)
                    if (!mAktWallpaper.getPackageName().equals("com.solvovan.liverostos"))
                        openLiveWallPaperIntent(); else finish();
                else
                    openLiveWallPaperIntent();
            }
            // Toggling also snaps X to the middle, so switching the line off leaves the clock
            // centered until it is dragged.
            if (id == R.id.btn_center) {
                mIsCenterLine = !mIsCenterLine;
                mClockPosX = mWidth / 2.0f;
                drawBackground();
            }
            if (id == R.id.btn_sel_col) {
                showPopup(view);
            }
            if (id == R.id.btn_minus && mClockSize > 2) {
                // Each press changes the size by 2, which drawFace reads as a percentage, so 90
                // draws at 0.9 scale. It stops above 0, where the clock would vanish and below
                // which canvas.scale would mirror it.
                mClockSize = mClockSize - 2;
                drawBackground();
            }
            // Unlike minus, there is no upper limit on the size here.
            if (id == R.id.btn_plus) {
                mClockSize = mClockSize + 2;
                drawBackground();
            }
        };
        ibtMinus.setOnClickListener(clhandler);
        ibtPlus.setOnClickListener(clhandler);
        ibtColor.setOnClickListener(clhandler);
        btnOk.setOnClickListener(clhandler);
        btnCenter.setOnClickListener(clhandler);

        // Dragging moves the clock center to the finger, except that X stays in the middle while
        // the center line is on. The new position is only stored at the next saveUserSettings
        // call.
        mIvMainScreen.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (mIsCenterLine) mClockPosX = mWidth / 2.0f;
                else
                    mClockPosX = event.getX();
                mClockPosY = event.getY();
                drawBackground();
            }
            return false;
        });

        // Clearing the reference after dismissal means the same interstitial is never shown twice;
        // no new one is loaded afterwards in this class.
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Forget the dismissed ad
                        adManagerInterstitialAd = null;
                    }
                };

        AdManagerAdRequest adManagerAdRequest = new AdManagerAdRequest.Builder().build();
        // Loading runs asynchronously. Only a successful load stores the ad; on failure the field
        // stays null, and the popup menu then never shows one.
        AdManagerInterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adManagerAdRequest,
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(
                            @NonNull AdManagerInterstitialAd interstitialAd) {
                        adManagerInterstitialAd = interstitialAd ;
                        adManagerInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }
                });

        // The banner is only created when the donate flag read by getUserSettings is false at
        // start-up, so the lifecycle methods below null-check it.
        if (!mIsDonate) {
            FrameLayout adContainerView = findViewById(R.id.adView_container);
            mAdView = new AdView(this);
            adContainerView.addView(mAdView);
            mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            loadBanner();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only one permission is ever requested, so index 0 alone decides the read flag; any other
        // entries are only logged.
        if (requestCode == REQUEST_CODE_SOME_FEATURES_PERMISSIONS) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (i == 0) mIsReadPermission = true;
                    Log.d("Permissions", "Permission Granted: " + permissions[i]);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (i == 0) mIsReadPermission = false;
                    Log.d("Permissions", "Permission Denied: " + permissions[i]);
                }
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // With the permission granted, forcing a reload lets drawBackground fetch the system
        // wallpaper if no cropped photo exists yet.
        if(mIsReadPermission)
        {
            mIsChangedBckgrd = true;
            drawBackground();
        }
    }

    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(MainActivity.this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_popup, popup.getMenu());
        // Uses reflection to reach the popup's internal helper and turn on menu icons; if that
        // fails, the error is only printed and the menu shows without icons.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checkable items mirror the current flags each time the menu is built, because a new
        // PopupMenu is created on every call.
        popup.getMenu().findItem(R.id.popup_invisible).setChecked(mIsInvisible);
        // Both scroll entries exist only when the stored offsets flag is true; otherwise they are
        // removed before the menu is shown.
        if (isOnOffsetsChangedWorking) {
            popup.getMenu().findItem(R.id.popup_scroll_wallpaper).setChecked(mIsScrollBack);
            popup.getMenu().findItem(R.id.popup_scroll_clock).setChecked(mIsScrollClock);
        } else {
            Menu mnu = popup.getMenu();
            mnu.removeItem(R.id.popup_scroll_wallpaper);
            mnu.removeItem(R.id.popup_scroll_clock);
        }
        if(mIsDonate)
        {
            Menu mnu = popup.getMenu();
            mnu.removeItem(R.id.popup_donate);
        }

        // Every click adds 1 here, and most branches add another, so a single action such as a
        // color pick takes the count from 0 to 2 and triggers the interstitial. Donate and gallery
        // subtract 1 again, so they add nothing, and "default" adds only 1.
        popup.setOnMenuItemClickListener(item -> {
            mInterstitialCount++;
            int id = item.getItemId();
            if (id == R.id.popup_wallpaper) {
                mInterstitialCount++;
                // Without the read permission the crop screen is not opened; the permission is
                // requested instead.
                if(mIsReadPermission) {
                    CropImageOptions options = new CropImageOptions();
                    options.scaleType = CropImageView.ScaleType.CENTER;
                    options.guidelines = CropImageView.Guidelines.ON;
                    options.fixAspectRatio = false;
                    options.autoZoomEnabled = true;
                    options.cropMenuCropButtonTitle = "Crop";
                    // No source image is passed to the crop screen. Its result arrives in the
                    // cropImage callback at the end of the class.
                    CropImageContractOptions cropOptions = new CropImageContractOptions(null, options);
                    cropImage.launch(cropOptions);
                }else getPermissions();
            }
            if(id == R.id.popup_donate) {
                mInterstitialCount--;
                startDonate();
            }
            if (id == R.id.popup_back_color) {
                mInterstitialCount++;
                showBackColorPicker();
            }
            if (id == R.id.popup_border_color) {
                mInterstitialCount++;
                showBorderColorPicker();
            }
            if (id == R.id.popup_second_color) {
                mInterstitialCount++;
                showSecondColorPicker();
            }
            if (id == R.id.popup_clock_color) {
                mInterstitialCount++;
                showClockColorPicker();
            }
            if (id == R.id.popup_invisible) {
                mInterstitialCount++;
                mIsInvisible = !mIsInvisible;
                item.setChecked(mIsInvisible);
                drawBackground();
            }
            if (id == R.id.popup_scroll_wallpaper) {
                mInterstitialCount++;
                mIsScrollBack = !mIsScrollBack;
                //hier kommt eine abfrage ob breiter ...
                if(mIsScrollBack)
                {
                    if(mBackgroundImageOrig.getWidth() <= mWidth)
                    {
                        showAlertScrollinfo();
                        mIsScrollBack = false;
                    }
                }
                item.setChecked(mIsScrollBack);
                drawBackground();
            }
            if (id == R.id.popup_scroll_clock) {
                mInterstitialCount++;
                mIsScrollClock = !mIsScrollClock;
                item.setChecked(mIsScrollClock);
                mIsChangedBckgrd = true;
                drawBackground();
            }
            // The gallery screen's result is handled by GalleryActivityResultLauncher, which
            // reloads the background on success.
            if(id == R.id.pixx_wallpaper) {
                mInterstitialCount--;
                if(mIsReadPermission) {
                    Intent intent = new Intent(this, GalleryActivity.class);
                    GalleryActivityResultLauncher.launch(intent);

                }else getPermissions();
            }

            // Restores all four colors from resources; saving them also rebuilds the paints and
            // redraws.
            if (id == R.id.popup_default) {
                mSecondColor = ContextCompat.getColor(this, R.color.color_second);
                mOutherFrameColor = ContextCompat.getColor(this, R.color.color_outherframe);
                mBackColor = ContextCompat.getColor(this, R.color.color_backcolor);
                mClockColor = ContextCompat.getColor(this, R.color.color_hrmin);
                saveUserSettings();
            }

            // An ad is shown only when one has loaded, the user has not donated and at least two
            // actions have been counted.
            if(adManagerInterstitialAd != null && !mIsDonate && mInterstitialCount>=2)
            {
                mInterstitialCount = 0;
                adManagerInterstitialAd.show(this);
            }
            return true;
        });
        popup.show();

    }

    private void startDonate() {
        // The billing fragment is added only when the layout has a container for it. Placing it on
        // the back stack lets the back button remove it again.
        if (findViewById(R.id.fragment_container) != null) {

            BillingFragment fr = new BillingFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack(null);
            ft.add(R.id.fragment_container, fr, "billing").commit();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The banner view is told about the activity's resume, pause and destroy so it can resume,
        // pause or release its work; each call is skipped when no banner was created.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (billing != null) {
            billing.destroy();
        }
        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Checks the path on disk; used to see whether a cached background JPEG exists.
     */
    private boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    private void drawBackground()
    {
        // With no known screen size the loading steps are skipped, but drawFace still runs at the
        // end.
        if(mWidth>0 && mHeight>0)
        {
            try {
                mIvMainScreen.setImageBitmap(bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mIsChangedBckgrd) {//neuer Hintergrund
                // The flag is cleared before loading because refreshBackPicture saves the image,
                // and saving redraws through saveUserSettings back into this method. With the flag
                // already false, that nested call does not reload again.
                mIsChangedBckgrd = false;
                mBackgroundImageOrig = Utils.getCroppedPhoto(this);
                // The system wallpaper is used only when Utils.getCroppedPhoto returns nothing and
                // the read permission is held.
                if(mBackgroundImageOrig == null && mIsReadPermission)refreshBackPicture();
            }
            // The bundled drawable is stretched to exactly the screen size, so it can never be
            // wider than the screen, and scrolling is turned off.
            if (mBackgroundImageOrig == null) {// gibt kein Hitergrund
                Drawable drw = ContextCompat.getDrawable(this,R.drawable.default_back);
                mBackgroundImageOrig = drawableToBitmap(drw);
                mBackgroundImageOrig = Bitmap.createScaledBitmap(mBackgroundImageOrig, mWidth, mHeight, false);
                mIsScrollBack = false;
            }

        }//if width > 0
        // The background is never scaled here; drawFace draws it at the top-left corner as loaded.
        mBackgroundImage = mBackgroundImageOrig;
        drawFace(canvas);
    }

    /**
     * Scales to the given height and derives the width from the aspect ratio. Multiplying before
     * dividing keeps integer precision: 1000×1500 scaled to 2340 gives 1000 × 2340 / 1500 = 1560
     * wide.
     */
    public Bitmap scaleImageKeepAspectRatio(Bitmap image, int desiredHeight) {
        int newWidth = image.getWidth() * desiredHeight / image.getHeight();
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, newWidth, desiredHeight, true);
        return scaledImage;
    }

    /**
     * Shown when scrolling is asked for on a background too narrow for it. Pressing OK reloads the
     * background and keeps scrolling off.
     */
    private void showAlertScrollinfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.txt_info));
        builder.setMessage(getString(R.string.txt_back_not_scroll));

        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    mIsChangedBckgrd = true;
                    mIsScrollBack = false;
                    drawBackground();
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Requests the permission only when it is missing; the answer arrives later in
     * onRequestPermissionsResult. When it is already granted, the flag is set right away.
     */
    private void getPermissions()
    {
        int readPerm = ActivityCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);

                // If read external storage permission is not granted, then request it
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (readPerm != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(READ_EXTERNAL_STORAGE);
        } else {
            mIsReadPermission = true;
        }

// If any permissions are not still granted, then request them from the user
        if (!listPermissionsNeeded.isEmpty()) {
            String[] pArray = listPermissionsNeeded.toArray(new String[0]);
            ActivityCompat.requestPermissions(this,
                    pArray , REQUEST_CODE_SOME_FEATURES_PERMISSIONS);
        }
        // This runs whether or not a request was made, so the current flag is stored and the
        // preview is redrawn.
        saveUserSettings();
    }

    /**
     * Shown from getUserSettings when the stored read flag is false. After the request,
     * refreshBackPicture checks again and, without the grant, calls getPermissions once more.
     */
    private void showPermissioninfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.txt_info));
        builder.setMessage(getString(R.string.txt_need_permission));

        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    getPermissions();
                    refreshBackPicture();
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offered when a cached background exists. Yes only calls Utils.getCroppedPhoto, whose return
     * value is not kept here, so drawBackground loads the cached file as usual. No replaces the
     * cache with the current system wallpaper.
     */
    private void showReuseOldBack() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.txt_info));
        builder.setMessage(getString(R.string.txt_reuse_old_back));
        builder.setPositiveButton(getString(R.string.txt_yes),
                (dialog, which) -> {
                    Utils.getCroppedPhoto(MainActivity.this);
                    dialog.dismiss();
                });
        builder.setNegativeButton(getString(R.string.txt_no),
                (dialog, which) -> {
                    refreshBackPicture();
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Copies the current system wallpaper, scales it to mHeight and caches it. Saving also stores
     * the settings and redraws, so callers need not redraw afterwards.
     */
    private void refreshBackPicture()
    {
        int readPerm = ActivityCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);
        if (readPerm != PackageManager.PERMISSION_GRANTED) {
            getPermissions();
        } else {
            Drawable pic;
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            pic = wallpaperManager.getDrawable();
            if(pic != null) {
                mBackgroundImageOrig = drawableToBitmap(pic);
                mBackgroundImageOrig = scaleImageKeepAspectRatio(mBackgroundImageOrig, mHeight);
                mBackgroundImage = mBackgroundImageOrig;
                saveImageToInternalStorage(mBackgroundImage); //Hintergrund zwischenspeichern
            }
        }

    }

    /**
     * The four color pickers share one pattern. Each color change is stored immediately, and
     * because saving rebuilds the paints, the preview takes on the new color at once. The alpha
     * slider allows translucent colors.
     */
    private void showBackColorPicker() {
        colorPickerDialog = new ColorPickerDialog(this, mBackColor);
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(false);
        colorPickerDialog.setTitle("Choose color");
        colorPickerDialog.setOnColorChangedListener(color -> {
            mBackColor = color;
            saveUserSettings();
        });
        colorPickerDialog.show();
    }

    private void showBorderColorPicker() {
        colorPickerDialog = new ColorPickerDialog(this, mOutherFrameColor);
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(false);
        colorPickerDialog.setTitle("Choose color");
        colorPickerDialog.setOnColorChangedListener(color -> {
            mOutherFrameColor = color;
            saveUserSettings();
        });
        colorPickerDialog.show();
    }

    private void showSecondColorPicker() {
        colorPickerDialog = new ColorPickerDialog(this, mSecondColor);
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(false);
        colorPickerDialog.setTitle("Choose color");
        colorPickerDialog.setOnColorChangedListener(color -> {
            mSecondColor = color;
            saveUserSettings();
        });
        colorPickerDialog.show();
    }

    private void showClockColorPicker() {
        colorPickerDialog = new ColorPickerDialog(this, mClockColor);
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(false);
        colorPickerDialog.setTitle("Choose color");
        colorPickerDialog.setOnColorChangedListener(color -> {
            mClockColor = color;
            saveUserSettings();
        });
        colorPickerDialog.show();
    }

    /**
     * Opens the system live-wallpaper chooser with RostosWallpaper preselected by component name,
     * then closes this activity.
     */
    private void openLiveWallPaperIntent() {
        Intent intent = new Intent();
        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        String pkg = "com.solvovan.liverostos";
        String cls = RostosWallpaper.class.getCanonicalName();
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(pkg, cls));
        startActivity(intent);
        finish();
    }

    /**
     * The default 1 marks a color as never stored, and it is replaced below. The position defaults
     * to the middle of mWidth and mHeight, where mHeight already includes the navigation bar.
     */
    private void getUserSettings() {
        mSecondColor = mSharedPrefs.getInt("prefSecondColor", 1);
        mOutherFrameColor = mSharedPrefs.getInt("prefBorderColor", 1);
        mBackColor = mSharedPrefs.getInt("prefBackColor", 1);
        mClockColor = mSharedPrefs.getInt("prefClockColor", 1);
        mAktTheme = mSharedPrefs.getInt("prefmAktTheme", 1);
        mClockPosX = mSharedPrefs.getFloat("prefClockPosX", mWidth / 2.0f);
        mClockPosY = mSharedPrefs.getFloat("prefClockPosY", mHeight / 2.0f);
        mClockSize = mSharedPrefs.getFloat("prefClockSize", 90.0f);
        mIsCroppedPhoto = mSharedPrefs.getBoolean("prefCroppedPhoto", false);
        mIsDonate = mSharedPrefs.getBoolean("prefIsDonate", false);
        mIsReadPermission = mSharedPrefs.getBoolean("prefIsReadPermission", false);
        mIsScrollBack = mSharedPrefs.getBoolean("prefScrollBack", false);
        mIsScrollClock = mSharedPrefs.getBoolean("prefScrollClock", false);
        isOnOffsetsChangedWorking = mSharedPrefs.getBoolean("prefOffsetsChangedWorking", false);
        mIsInvisible = mSharedPrefs.getBoolean("prefIsInvisible", false);
        boolean isReward = mSharedPrefs.getBoolean("prefIsReward", false);
        mIsDonate = mSharedPrefs.getBoolean("prefIsDonate", false);//may be do changed while reward

        // A reward counts as a donation for 30 days after "date_firstlaunch". 30L × 24 × 60 × 60 ×
        // 1000 = 2,592,000,000 ms is above the int maximum, so the long literal avoids overflow.
        // Once the time has passed, the stored reward flag is cleared.
        if (!mIsDonate && isReward) {
            long fl = mSharedPrefs.getLong("date_firstlaunch", 0);
            if (System.currentTimeMillis() >= fl + (30L * 24 * 60 * 60 * 1000)) {
                mIsDonate = false;
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putBoolean("prefIsReward", false);
                editor.apply();
            }else {
                mIsDonate = true;
            }
        }

        if (mOutherFrameColor == 1)
            mOutherFrameColor = ContextCompat.getColor(this, R.color.color_outherframe);
        if (mSecondColor == 1)
            mSecondColor = ContextCompat.getColor(this, R.color.color_second);
        if (mBackColor == 1)
            mBackColor = ContextCompat.getColor(this, R.color.color_backcolor);
        if (mClockColor == 1) mClockColor = ContextCompat.getColor(this, R.color.color_hrmin);

        // The paints are null until init runs, and this call is what first builds them and draws
        // the preview; without it drawFace would fail on the first redraw.
        saveUserSettings(); // clock position
        if(!mIsReadPermission)showPermissioninfo();

    }

    /**
     * The donate and reward flags are not written here; they change only through other preference
     * writers. apply writes asynchronously, and the two calls at the end must stay in this order
     * because drawFace needs the paints init builds.
     */
    private void saveUserSettings() {
        mClockPosX = mClockPosX + 0.01f; // shift slightly so the stored position always changes
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("prefSecondColor", mSecondColor);
        editor.putInt("prefBorderColor", mOutherFrameColor);
        editor.putInt("prefBackColor", mBackColor);
        editor.putInt("prefClockColor", mClockColor);
        editor.putInt("prefmAktTheme", mAktTheme);
        editor.putInt("prefmWidth", mWidth);
        editor.putFloat("prefClockPosX", mClockPosX);
        editor.putFloat("prefClockPosY", mClockPosY);
        editor.putFloat("prefClockSize", mClockSize);
        editor.putBoolean("prefCroppedPhoto", mIsCroppedPhoto);
        editor.putBoolean("prefIsReadPermission", mIsReadPermission);
        editor.putBoolean("prefScrollBack", mIsScrollBack);
        editor.putBoolean("prefScrollClock", mIsScrollClock);
        editor.putBoolean("prefIsInvisible", mIsInvisible);
        editor.apply();
        init();
        drawBackground();
    }

    private Bitmap drawableToBitmap(Drawable drawable) {

        // A BitmapDrawable yields its own bitmap. Any other drawable is drawn into a new ARGB_8888
        // bitmap of its intrinsic size, or 1×1 when it reports none, as a solid color drawable does.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            if (bmpDrawable.getBitmap() != null) {
                return bmpDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        // This canvas is local and wraps only the new bitmap, not the display canvas held in the
        // field.
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;

    }

    /*******************
     * Pinsel fuer die Uhr
     *******************/
    private void init() {
        // Each call creates every paint from scratch with the current colors and sizes, which is
        // how color changes reach the preview. All sizes are multiples of mSizeKorr.
        Typeface typefaceInter = Typeface.createFromAsset(getAssets(), "fonts/SF Orson Casual Heavy.ttf");
        pathHrOuter = new Path();
        pathMinOuter = new Path();

        // Background
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setColor(mBackColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        //Center Line
        mCenterLinePaint = new Paint();
        mCenterLinePaint.setAntiAlias(true);
        mCenterLinePaint.setColor(Color.BLACK);
        mCenterLinePaint.setShadowLayer(12, 0, 0, Color.WHITE);
        mCenterLinePaint.setStrokeWidth(2.0f * mSizeKorr);
        mCenterLinePaint.setStyle(Paint.Style.STROKE);

        // TextPaint Name
        mTextPaintName = new Paint();
        mTextPaintName.setAntiAlias(true);
        mTextPaintName.setColor(mClockColor);
        mTextPaintName.setTypeface(typefaceInter);
        mTextPaintName.setTextSize(22 * mSizeKorr);

        // TextPaint Name Small
        mTextPaintSmall = new Paint();
        mTextPaintSmall.setAntiAlias(true);
        mTextPaintSmall.setColor(mClockColor);
        mTextPaintSmall.setTypeface(typefaceInter);
        mTextPaintSmall.setTextSize(10 * mSizeKorr);


        // Text Ziffern small
        mTextPaintZiffernS = new Paint();
        mTextPaintZiffernS.setAntiAlias(true);
        mTextPaintZiffernS.setShadowLayer(10, 0, 0, Color.GRAY);
        mTextPaintZiffernS.setColor(mClockColor);
        mTextPaintZiffernS.setTypeface(typefaceInter);
        mTextPaintZiffernS.setTextSize(40 * mSizeKorr);

        // Text Ziffern large
        mTextPaintZiffernL = new Paint();
        mTextPaintZiffernL.setAntiAlias(true);
        mTextPaintZiffernL.setShadowLayer(10, 0, 0, Color.GRAY);
        mTextPaintZiffernL.setColor(mClockColor);
        mTextPaintZiffernL.setTypeface(typefaceInter);
        mTextPaintZiffernL.setTextSize(70 * mSizeKorr);

        // Hand brushes stunde
        mHandPaintHrOuter = new Paint();
        mHandPaintHrOuter.setAntiAlias(true);
        mHandPaintHrOuter.setStyle(Paint.Style.STROKE);
        // The shadow is offset 6 px along X, so the hand shadows fall to the right.
        mHandPaintHrOuter.setShadowLayer(12, 6, 0, Color.BLACK);
        mHandPaintHrOuter.setColor(mClockColor);
        mHandPaintHrOuter.setStrokeWidth(3.0f * mSizeKorr);
        mHandPaintHrOuter.setStrokeCap(Paint.Cap.SQUARE);

        // Hand brushes minute
        mHandPaintMinOuter = new Paint();
        mHandPaintMinOuter.setAntiAlias(true);
        mHandPaintMinOuter.setStyle(Paint.Style.STROKE);
        mHandPaintMinOuter.setShadowLayer(12, 6, 0, Color.BLACK);
        mHandPaintMinOuter.setColor(mClockColor);
        mHandPaintMinOuter.setStrokeWidth(3.0f * mSizeKorr);
        mHandPaintMinOuter.setStrokeCap(Paint.Cap.SQUARE);


        // Hand second outer
        mHandPaintSecondsOuter = new Paint();
        mHandPaintSecondsOuter.setAntiAlias(true);
        mHandPaintSecondsOuter.setShadowLayer(12, 4, 0, Color.BLACK);
        mHandPaintSecondsOuter.setColor(mSecondColor);
        mHandPaintSecondsOuter.setStrokeWidth(2.0f * mSizeKorr);
        mHandPaintSecondsOuter.setStrokeCap(Paint.Cap.SQUARE);

        // Hand second inner
        mHandPaintSecondsInner = new Paint();
        mHandPaintSecondsInner.setAntiAlias(true);
        mHandPaintSecondsInner.setShadowLayer(15, 0, 0, Color.BLACK);
        mHandPaintSecondsInner.setColor(mSecondColor);
        mHandPaintSecondsInner.setStrokeWidth(12.0f * mSizeKorr);
        mHandPaintSecondsInner.setStrokeCap(Paint.Cap.SQUARE);

        // Hand Center
        mHandPaintSecondsCenter = new Paint();
        mHandPaintSecondsCenter.setAntiAlias(true);
        mHandPaintSecondsCenter.setShadowLayer(10, 0, 0, Color.BLACK);
        mHandPaintSecondsCenter.setColor(mSecondColor);
        mHandPaintSecondsCenter.setStrokeWidth(2.0f * mSizeKorr);
        mHandPaintSecondsCenter.setStrokeCap(Paint.Cap.SQUARE);

        // Hand Day
        mHandPaintDay = new Paint();
        mHandPaintDay.setAntiAlias(true);
        mHandPaintDay.setColor(mClockColor);
        mHandPaintDay.setStyle(Paint.Style.FILL);
        mHandPaintDay.setStrokeWidth(16.0f * mSizeKorr);

        mHandPaintDate = new Paint();
        mHandPaintDate.setAntiAlias(true);
        mHandPaintDate.setStyle(Paint.Style.STROKE);
        mHandPaintDate.setColor(mClockColor);
        mHandPaintDate.setStrokeWidth(3.0f * mSizeKorr);

        // Outher Frame
        mHandPaintOutherFrame = new Paint();
        mHandPaintOutherFrame.setAntiAlias(true);
        mHandPaintOutherFrame.setColor(mOutherFrameColor);
        mHandPaintOutherFrame.setStyle(Paint.Style.STROKE);
        mHandPaintOutherFrame.setStrokeWidth(8.0f * mSizeKorr);
        mHandPaintOutherFrame.setShadowLayer(20, 0, 0, Color.BLACK);
    }



    /**
     * The outer ring radius is 8% larger than the numeral radius base. With mHalfWidth 600 that is
     * 648 face units.
     */
    private void drawFace(Canvas canvas) {
        final float rInner = mHalfWidth;
        float rOuter = mHalfWidth * 1.08f;
        float faceRadius = mHalfWidth * 1.08f;

        // Save the canvas state before translating and scaling
        canvas.save();
        // Draw the bakcground
        if(mBackgroundImage==null)
        {
            // Only a short notice is shown when there is no background; the face is still drawn
            // over the previous frame.
            String notificationText = getString(R.string.txt_no_bkgrdimage);
            Toast.makeText(getApplicationContext(), notificationText, Toast.LENGTH_SHORT).show();
        }else
            canvas.drawBitmap(mBackgroundImage, 0, 0, null);
        //Draw Center line
        if (mIsCenterLine) {
            canvas.drawLine(mWidth / 2.0f, 0, mWidth / 2.0f, mHeight, mCenterLinePaint);
        }

        // From here on, coordinates are face units around the clock center, with Y pointing down.
        // The scale 90 / 100 = 0.9 shrinks every later shape, including fixed pixel sizes.
        canvas.translate(mClockPosX, mClockPosY);

        float mul = (mClockSize / 100.0f);
        canvas.scale(mul, mul);
        // The invisible option drops only the face fill and the outer ring; text, numerals and
        // hands are still drawn.
        if (!mIsInvisible)
        canvas.drawCircle(0, 0, faceRadius, mBackgroundPaint);

        // Each label is centered by shifting left by half its measured width; "ROSTOS" sits half a
        // radius above the center and "QUARTZ" two thirds below it.
        canvas.drawText("ROSTOS", -mTextPaintName.measureText("ROSTOS") / 2.0f, -mHalfWidth * 0.5f, mTextPaintName);
        canvas.drawText("QUARTZ", -mTextPaintSmall.measureText("QUARTZ") / 2.0f, mHalfWidth * 0.66f, mTextPaintSmall);

        float hInner = mTextPaintName.getTextSize();

        // Sample date for the preview
        canvas.drawPath(Utils.RoundedRect(0.25f * mHalfWidth, -0.08f * mHalfWidth, 0.75f * mHalfWidth, 0.08f * mHalfWidth, 10, 10,false), mHandPaintDate);
        canvas.drawText("MON 22", 0.51f * mHalfWidth - mTextPaintName.measureText("MON 22") / 2.0f, hInner / 3.0f, mTextPaintName);

        // Draw akkustatus
        hInner = mTextPaintName.getTextSize();

        // A mirrored box left of center holds a fixed "100%" battery sample.
        canvas.drawPath(Utils.RoundedRect(-0.75f * mHalfWidth, -0.08f * mHalfWidth, -0.25f * mHalfWidth, 0.08f * mHalfWidth, 10, 10,false), mHandPaintDate);
        // Batterie Over View
        canvas.drawText("100%", -0.42f * mHalfWidth - mTextPaintName.measureText("100%") / 2.0f, hInner / 3.0f, mTextPaintName);

        Drawable batterie = ContextCompat.getDrawable(this, R.drawable.batt);
        // The icon's bounds are a fixed 60 × 40 face units around −0.66 radius. MULTIPLY tints it
        // with the clock color.
        batterie.setBounds((int) (-0.66f * mHalfWidth + (-30)), -20, (int) ((-0.66f * mHalfWidth) + 30), 20);
        batterie.setColorFilter(mClockColor, PorterDuff.Mode.MULTIPLY);
        batterie.draw(canvas);

        //Ziffern small
        final float lowerRadius = rInner * 0.92f;
        hInner = mTextPaintZiffernS.getTextSize();
        // The angle i/6·π gives 30° per hour. x uses sin and y uses −cos, so 0 points up and the
        // numbers run clockwise: i = 3 gives sx = r, sy = 0, right of center. Only the eight
        // non-quarter hours pass the switch; 0 and 12 are skipped.
        for (int i = 0; i < 13; i++) {
            float su = mTextPaintZiffernS.measureText(String.valueOf(i));
            float sx = (float) Math.sin((i / 6.0f) * (float) Math.PI) * lowerRadius;
            float sy = -(float) Math.cos((i / 6.0f) * (float) Math.PI) * lowerRadius;

            boolean jo = false;
            switch (i) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 7:
                case 8:
                case 10:
                case 11:
                    jo = true;
            }
            if (jo) canvas.drawText(String.valueOf(i), sx - su / 2.0f, sy + hInner / 3.0f, mTextPaintZiffernS);
        }

        //Ziffern Large
        final float innerZifferRadius = rInner * 0.9f;
        hInner = mTextPaintZiffernS.getTextSize();
        // Only 3, 6, 9 and 12 match a case, so 0 draws nothing. The different divisors nudge each
        // large numeral horizontally and vertically to sit inside the ring.
        for (int i = 0; i < 13; i++) {
            float s = mTextPaintZiffernL.measureText(String.valueOf(i));
            float sx = (float) Math.sin((i / 6.0f) * (float) Math.PI) * innerZifferRadius;
            float sy = -(float) Math.cos((i / 6.0f) * (float) Math.PI) * innerZifferRadius;
            switch (i) {
                case 3:
                    canvas.drawText(String.valueOf(i), sx - s / 2.4f, sy + hInner / 2.0f, mTextPaintZiffernL);
                    break;
                case 6:
                    canvas.drawText(String.valueOf(i), sx - s / 2.0f, sy + hInner / 2.0f, mTextPaintZiffernL);
                    break;
                case 9:
                    canvas.drawText(String.valueOf(i), sx - s / 1.8f, sy + hInner / 1.8f, mTextPaintZiffernL);
                    break;
                case 12:
                    canvas.drawText(String.valueOf(i), sx - s / 2.0f, sy + hInner / 1.5f, mTextPaintZiffernL);
                    break;
            }
        }

        // Fixed hand angles (radians) for the preview
        showHour(canvas, 3.7f);
        showMinutes(canvas, 5.8f);
        showSeconds(canvas, 0.0f);

        // The ring is drawn last so it covers the hands' ends and the numerals near the edge.
        if (!mIsInvisible)
        canvas.drawCircle(0, 0, rOuter, mHandPaintOutherFrame);

        canvas.restore();
    }

    /**
     * Traces an open outline: from 5% of the radius, 1 rad to one side of the hand, out to a
     * shoulder at 0.55 radius ±0.08 rad, to a tip at 1.1× that, and back. With mHalfWidth 600 the
     * points are 30, 330 and 363 units out. It is stroked, not filled.
     */
    private void showHour(Canvas canvas, float g) {

        float hourR1 = mHalfWidth * 0.05f;
        float hourR2 = mHalfWidth - mHalfWidth * 0.45f;

        pathHrOuter.reset();
        pathHrOuter.moveTo((float) Math.cos(g + 1.0f) * hourR1, (float) Math.sin(g + 1.0f) * hourR1);
        pathHrOuter.lineTo((float) Math.cos(g + 0.08) * hourR2, (float) Math.sin(g + 0.08) * hourR2);
        pathHrOuter.lineTo((float) Math.cos(g) * (hourR2 * 1.1f), (float) Math.sin(g) * (hourR2 * 1.1f));
        pathHrOuter.lineTo((float) Math.cos(g - 0.08) * hourR2, (float) Math.sin(g - 0.08) * hourR2);
        pathHrOuter.lineTo((float) Math.cos(g - 1.0f) * hourR1, (float) Math.sin(g - 1.0f) * hourR1);
        canvas.drawPath(pathHrOuter, mHandPaintHrOuter);
        // A short thick stroke in the clock color covers the first 10% of the hand from the
        // center.
        canvas.drawLine(0, 0, (float) Math.cos(g) * (mHalfWidth * 0.1f), (float) Math.sin(g) * (mHalfWidth * 0.1f), mHandPaintDay);

    }

    /**
     * Same shape as the hour hand, but longer and narrower: the shoulders sit at 0.8 radius ±0.045
     * rad and the tip at 1.08× that. With mHalfWidth 600 they are 480 and 518.4 units out.
     */
    private void showMinutes(Canvas canvas, float g) {

        float minR1 = mHalfWidth * 0.05f;
        float minR2 = mHalfWidth - (mHalfWidth * 0.2f);

        pathMinOuter.reset();
        pathMinOuter.moveTo((float) Math.cos(g + 0.8) * minR1, (float) Math.sin(g + 0.8) * minR1);
        pathMinOuter.lineTo((float) Math.cos(g + 0.045) * minR2, (float) Math.sin(g + 0.045) * minR2);
        pathMinOuter.lineTo((float) Math.cos(g) * (minR2 * 1.08f), (float) Math.sin(g) * (minR2 * 1.08f));
        pathMinOuter.lineTo((float) Math.cos(g - 0.045) * minR2, (float) Math.sin(g - 0.045) * minR2);
        pathMinOuter.lineTo((float) Math.cos(g - 0.8) * minR1, (float) Math.sin(g - 0.8) * minR1);
        canvas.drawPath(pathMinOuter, mHandPaintMinOuter);
        canvas.drawLine(0, 0, (float) Math.cos(g) * (mHalfWidth * 0.1f), (float) Math.sin(g) * (mHalfWidth * 0.1f), mHandPaintDay);
    }


    private void showSeconds(Canvas canvas, float g) {

        // The length is the radius minus a fixed 50 units. The thick counterweight reaches a
        // quarter of that length past the center on the opposite side.
        float handLengh = mHalfWidth - 50;
        float dx = (float) Math.sin(g) * handLengh;
        float dy = -(float) Math.cos(g) * handLengh;
        canvas.drawLine(0, 0, dx, dy, mHandPaintSecondsOuter);
        canvas.drawLine(-(dx / 4f), -(dy / 4f), 0, 0, mHandPaintSecondsInner);
        // The center discs use fixed radii of 32, 16 and 8 that are not multiplied by mSizeKorr,
        // so only the canvas scale resizes them. The smallest is in the clock color on top.
        canvas.drawCircle(0, 0, 32, mHandPaintSecondsCenter);
        canvas.drawCircle(0, 0, 16, mHandPaintSecondsCenter);
        canvas.drawCircle(0, 0, 8, mHandPaintDay);
    }

    private AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The adaptive banner size takes its width in dp, so the pixel width is divided by the
        // density. For example, 1080 / 2.625 = 411 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadBanner() {
        AdRequest adRequest =
                new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // The ad size is set before loadAd, as the ads library requires for a banner view.
        mAdView.setAdSize(adSize);
        mAdView.loadAd(adRequest);
    }
    /**
     * Always overwrites the same file that onCreate checks for. JPEG keeps no alpha channel, so
     * transparency in the image is lost.
     */
    private void saveImageToInternalStorage(Bitmap image) {
        // Create imageDir
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "background.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The background is already in memory, so the reload flag is cleared before saving. The
        // redraw in saveUserSettings then uses the image as it is instead of loading it again.
        mIsChangedBckgrd = false;
        mClockPosX = mClockPosX + 0.001f; // shift slightly so the stored position always changes
        saveUserSettings();
        Toast.makeText(this, "Image Saved!!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as
     * activity-result registration requires. Only an OK result carrying "ok_clicked" forces a
     * reload.
     */
    final ActivityResultLauncher<Intent> GalleryActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    String value = intent.getStringExtra("result");
                    if(value.equals("ok_clicked")) {
                        mIsCroppedPhoto = true;
                        mIsChangedBckgrd = true;
                        init();
                        drawBackground();
                    }
                }
            });

    /**
     * On a successful crop the image is read from its content URI, scaled to mHeight and cached.
     * Caching clears the reload flag set just before it, so the redraw uses this bitmap as it is.
     */
    final  ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), new ActivityResultCallback<CropImageView.CropResult >() {
        @Override
        public void onActivityResult(CropImageView.CropResult  result) {
            if (result != null) {
                if (result.getUriContent() != null && result.isSuccessful()) {
                    try {
                        // This local bmp hides the display-bitmap field of the same name, so the
                        // display bitmap is left untouched.
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), result.getUriContent());
                        mBackgroundImageOrig = bmp;
                        if (mBackgroundImageOrig != null) {
                            mBackgroundImageOrig = scaleImageKeepAspectRatio(mBackgroundImageOrig, mHeight);
                            mIsChangedBckgrd = true;
                            saveImageToInternalStorage(mBackgroundImageOrig); //Hintergrund zwischenspeichern
                            mBackgroundImage = mBackgroundImageOrig;
                            // After a new image, scrolling that was already on is checked again,
                            // and the user is told if the image is too narrow to scroll.
                            if(mIsScrollBack)
                                if(mBackgroundImageOrig.getWidth() <= mWidth)
                                    showAlertScrollinfo();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.i("Cropimage", "Not respond");
                }
            }
        }
    });
}
