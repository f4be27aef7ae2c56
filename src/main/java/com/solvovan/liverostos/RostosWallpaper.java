/*
 * Draws an analog clock live wallpaper: a background picture, then a round face with numerals, a
 * date box, a battery box and hour, minute and second hands, redrawn about once a second while
 * visible. The service creates one engine per wallpaper instance, and each engine reads shared
 * preferences for colors, position, size and scroll options and builds its paints from them. Each
 * frame locks the surface canvas, paints the face and reposts itself on the shared handler. The
 * service keeps the battery level from one broadcast receiver that all engines share through a
 * counter; an engine takes its share when it becomes visible and releases it when hidden.
 * Preference changes reload settings and rebuild paints, and launcher offset callbacks feed the
 * horizontal scrolling of background and clock.
 */
package com.solvovan.liverostos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess"})
public class RostosWallpaper extends WallpaperService {

    // Number of engines holding the battery registration; the receiver is registered only on the
    // step from 0 to 1 and unregistered only on the step from 1 to 0.
    private int mReceiverEngines;
    // These two flags live on the service, so every engine writes them in getUserSettings and all
    // engines read the value loaded last.
    private boolean mIsScrollBack;
    private boolean mIsScrollClock;

    // Counts offset callbacks handled once offsets are accepted; it is never reset, so the clock
    // starts to follow the pages from the seventh such callback on.
    private int mScrollCount;
    private boolean mIsReadPermission = false;
    // Turns true the first time an x offset other than 0 and 0.5 arrives and is then saved, so
    // from then on every offset callback is used, also after a restart.
    private boolean isOnOffsetsChangedWorking = false;
    private boolean mIsInvisible = false;
    // Last battery level from the broadcast, -1 when the extra is missing and 0 before the first
    // broadcast; drawFace prints it followed by a percent sign.
    private int mBatteryLevel;
    // Drives the one-second redraw loop of every engine through posted mDrawFrame runnables.
    private final Handler mHandler = new Handler();

    @Override
    public Engine onCreateEngine() {
        return new RostosEngine();
    }

    // Post-increment test: the first caller sees 0 and registers, later callers only raise the
    // count. With two engines the count goes 0 to 1 (register) and then 1 to 2 (return).
    private void registerMyReceiver() {
        if (mReceiverEngines++ > 0) return;
        IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, battFilter);
    }

    // Pre-decrement test: 2 to 1 returns, 1 to 0 unregisters, so the receiver stays while any
    // engine still holds it.
    private void unregisterMyReceiver() {
        if (--mReceiverEngines > 0) return;
        unregisterReceiver(mBatteryReceiver);
    }

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Only stored here; the new level appears on the next drawn frame.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    };

    private class RostosEngine extends Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Clock center in screen pixels, loaded from preferences with the screen center as
         * default.
         */
        private float mClockPosX = -1;
        private float mClockPosY = -1;
        /**
         * Latest launcher offsets, kept for drawFace to shift the background and the clock.
         */
        private float mXOffset = 0;
        private float mXPixels = 0;
        private float mXOffsetStep = 0;

        /**
         * mBackgroundImageOrig is the source picture; mBackgroundImage is the copy scaled either
         * to the surface or, in scroll mode, to the screen height with its aspect kept.
         */
        private Bitmap mBackgroundImage;
        private Bitmap mBackgroundImageOrig;
        private Paint mHandPaintOutherFrame;
        private Paint mHandPaintSecondsOuter;
        private Paint mHandPaintSecondsInner;
        private Paint mHandPaintSecondsCenter;
        private Paint mHandPaintMinOuter;
        private Paint mHandPaintHrOuter;
        private Paint mHandPaintDay;
        private Paint mHandPaintDate;
        private Paint mBackgroundPaint;
        private Paint mTextPaintZiffernL;
        private Paint mTextPaintZiffernS;
        private Paint mTextPaintName;
        private Paint mTextPaintSmall;
        /**
         * Reused paths, reset before each hand is built.
         */
        private Path pathHrOuter;
        private Path pathMinOuter;

        private int mSecondColor;
        private int mOutherFrameColor;
        private int mBackColor;
        private int mClockColor;
        /**
         * Clock scale in percent; drawFace scales the face by mClockSize / 100, and a negative
         * stored value falls back to 90.
         */
        private float mClockSize;

        /**
         * Gates the repost in drawFrame, so no frame is scheduled while hidden or after the
         * surface is gone.
         */
        private boolean mVisible;
        private boolean mRegisteredBatteryReceiver;

        private final SharedPreferences mSharedPrefs;
        /**
         * Scale for text and stroke sizes. For example, height 2400 gives mHalfWidth 600 and
         * mSizeKorr 3, so the name text is 66 px.
         */
        private final float mSizeKorr;
        private final int mWidth;
        /**
         * Not final because the navigation bar height is added after the display size is read.
         */
        private int mHeight;
        private final int mHalfWidth;
        private final Calendar mCalendar;

        /**
         * One runnable instance is reused so that removeCallbacks matches every earlier post of
         * it.
         */
        private final Runnable mDrawFrame = this::drawFrame;

        /**
         * mWidth and mHeight must be set before getUserSettings, which uses them for the default
         * clock position and background size, and getUserSettings must run before init, which
         * copies its colors into the paints.
         */
        RostosEngine() {
            super();
            mHandler.post(mDrawFrame);
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            mWidth = dm.widthPixels;
            mHeight = dm.heightPixels;

            Point navBar = Utils.getNavigationBarSize(getBaseContext());
            // Adding the bar height makes the layout and default background cover the full
            // physical height rather than only the app area.
            if (navBar.y > 0) mHeight += navBar.y;

            mHalfWidth = mHeight / 4; // base size of the clock, derived from the screen height
            mSizeKorr = mHalfWidth * 0.005f;
            getUserSettings();
            init();
            mCalendar = Calendar.getInstance();
        }

        /**
         * Builds every paint from the current colors and mSizeKorr; it is called again on each
         * preference change, replacing the old paints so new colors take effect.
         */
        private void init() {
            Typeface fontOrson = Typeface.createFromAsset(getAssets(), "fonts/SF Orson Casual Heavy.ttf");
            pathHrOuter = new Path();
            pathMinOuter = new Path();

            // Create paint set
            mBackgroundPaint = new Paint();
            mBackgroundPaint.setAntiAlias(true);
            mBackgroundPaint.setColor(mBackColor);
            mBackgroundPaint.setStyle(Paint.Style.FILL);

            mTextPaintName = new Paint();
            mTextPaintName.setAntiAlias(true);
            mTextPaintName.setColor(mClockColor);
            mTextPaintName.setTypeface(fontOrson);
            mTextPaintName.setTextSize(mSizeKorr * 22);

            mTextPaintSmall = new Paint();
            mTextPaintSmall.setAntiAlias(true);
            mTextPaintSmall.setColor(mClockColor);
            mTextPaintSmall.setTypeface(fontOrson);
            mTextPaintSmall.setTextSize(mSizeKorr * 10);

            mTextPaintZiffernS = new Paint();
            mTextPaintZiffernS.setAntiAlias(true);
            mTextPaintZiffernS.setShadowLayer(10, 0, 0, Color.GRAY);
            mTextPaintZiffernS.setColor(mClockColor);
            mTextPaintZiffernS.setTypeface(fontOrson);
            mTextPaintZiffernS.setTextSize(mSizeKorr * 40);

            mTextPaintZiffernL = new Paint();
            mTextPaintZiffernL.setAntiAlias(true);
            mTextPaintZiffernL.setShadowLayer(10, 0, 0, Color.GRAY);
            mTextPaintZiffernL.setColor(mClockColor);
            mTextPaintZiffernL.setTypeface(fontOrson);
            mTextPaintZiffernL.setTextSize(mSizeKorr * 70);

            mHandPaintHrOuter = new Paint();
            mHandPaintHrOuter.setAntiAlias(true);
            mHandPaintHrOuter.setStyle(Paint.Style.STROKE);
            // Shadow is offset 6 px to the right so the hand seems lifted above the face.
            mHandPaintHrOuter.setShadowLayer(12f, 6f, 0f, Color.BLACK);
            mHandPaintHrOuter.setColor(mClockColor);
            mHandPaintHrOuter.setStrokeWidth(mSizeKorr * 3);
            mHandPaintHrOuter.setStrokeCap(Paint.Cap.SQUARE);

            mHandPaintMinOuter = new Paint();
            mHandPaintMinOuter.setAntiAlias(true);
            mHandPaintMinOuter.setStyle(Paint.Style.STROKE);
            mHandPaintMinOuter.setShadowLayer(12f, 6f, 0f, Color.BLACK);
            mHandPaintMinOuter.setColor(mClockColor);
            mHandPaintMinOuter.setStrokeWidth(mSizeKorr * 3);
            mHandPaintMinOuter.setStrokeCap(Paint.Cap.SQUARE);

            mHandPaintSecondsOuter = new Paint();
            mHandPaintSecondsOuter.setAntiAlias(true);
            mHandPaintSecondsOuter.setShadowLayer(12f, 4f, 0f, Color.BLACK);
            mHandPaintSecondsOuter.setColor(mSecondColor);
            mHandPaintSecondsOuter.setStrokeWidth(mSizeKorr * 2);
            mHandPaintSecondsOuter.setStrokeCap(Paint.Cap.SQUARE);

            mHandPaintSecondsInner = new Paint();
            mHandPaintSecondsInner.setAntiAlias(true);
            mHandPaintSecondsInner.setShadowLayer(15f, 0f, 0f, Color.BLACK);
            mHandPaintSecondsInner.setColor(mSecondColor);
            mHandPaintSecondsInner.setStrokeWidth(mSizeKorr * 12);
            mHandPaintSecondsInner.setStrokeCap(Paint.Cap.SQUARE);

            mHandPaintSecondsCenter = new Paint();
            mHandPaintSecondsCenter.setAntiAlias(true);
            mHandPaintSecondsCenter.setShadowLayer(10f, 0, 0, Color.BLACK);
            mHandPaintSecondsCenter.setColor(mSecondColor);
            mHandPaintSecondsCenter.setStrokeWidth(mSizeKorr * 2);
            mHandPaintSecondsCenter.setStrokeCap(Paint.Cap.SQUARE);

            mHandPaintDay = new Paint();
            mHandPaintDay.setAntiAlias(true);
            mHandPaintDay.setColor(mClockColor);
            mHandPaintDay.setStyle(Paint.Style.FILL);
            mHandPaintDay.setStrokeWidth(mSizeKorr * 16);

            mHandPaintDate = new Paint();
            mHandPaintDate.setAntiAlias(true);
            mHandPaintDate.setStyle(Paint.Style.STROKE);
            mHandPaintDate.setColor(mClockColor);
            mHandPaintDate.setStrokeWidth(mSizeKorr * 3);

            mHandPaintOutherFrame = new Paint();
            mHandPaintOutherFrame.setAntiAlias(true);
            mHandPaintOutherFrame.setColor(mOutherFrameColor);
            mHandPaintOutherFrame.setStyle(Paint.Style.STROKE);
            mHandPaintOutherFrame.setStrokeWidth(mSizeKorr * 8);
            mHandPaintOutherFrame.setShadowLayer(20f, 0, 0, Color.BLACK);
        }

        /**
         * Bounds are set to the whole target bitmap, so the drawable fills it whatever its own
         * size.
         */
        private Bitmap drawableToBitmap(Drawable drawable) {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }

            Bitmap bitmap;
            // A drawable with its own bitmap returns that bitmap. Otherwise it is drawn into a new
            // ARGB_8888 bitmap of the intrinsic size, or 1x1 when that size is zero or negative.
            if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
                // will be created of 1x1 pixel
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // The preference listener is registered here and removed in onDestroy, pairing it with
            // the engine's lifetime.
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(mDrawFrame);
            mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Showing takes a battery share and draws at once, which also starts the one-second loop;
         * hiding releases the share and cancels the queued frame.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                registerReceiver();
                drawFrame();
            } else {
                unregisterReceiver();
                mHandler.removeCallbacks(mDrawFrame);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The background is rebuilt for the new surface size only when both sizes are
            // positive; a frame is drawn in either case.
            boolean newImage = width > 0 && height > 0;
            if (newImage) getBackground(width, height);
            drawFrame();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing mVisible here stops drawFrame from rescheduling once the surface is gone.
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // Offsets 0 and 0.5 are ignored until another value shows up. For example, a first
            // swipe reporting 0.25 sets the flag and saves it, and that save triggers
            // onSharedPreferenceChanged.
            if (!isOnOffsetsChangedWorking && xOffset != 0 && xOffset != 0.5) {
                isOnOffsetsChangedWorking = true;
                saveUserSettings();
            }
            if (isOnOffsetsChangedWorking) {
                mScrollCount++;
                mXOffsetStep = xOffsetStep;
                mXOffset = xOffset;
                mXPixels = xPixelOffset;
                drawFrame();
            }
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        /**
         * Locks, draws and posts the canvas, then cancels any queued frame and queues one for 1000
         * ms later, so at most one frame waits however often this is called from visibility,
         * surface and offset callbacks.
         */
        void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    drawFace(c);
                }
            } finally {
                // Unlocks only when a canvas was obtained and the surface is still valid, so a
                // failed lock or a surface lost during drawing is not posted.
                if (holder.getSurface().isValid() && c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

            mHandler.removeCallbacks(mDrawFrame);
            if (mVisible) {
                mHandler.postDelayed(mDrawFrame, 1000);
            }
        }

        /**
         * Seconds use an angle from 12 o'clock with sin and -cos; minutes and hours subtract 15
         * and 3 to start from 3 o'clock for cos and sin, so both point the same way. At 3:30 the
         * hour angle is 2π·0.5/12, 15° past 3, and the minute angle is π/2, pointing to 6.
         */
        private void drawFace(final Canvas canvas) {
            final float borderRadius = mHalfWidth * 1.08f;
            final float circleRadius = mHalfWidth * 1.08f;

            // Time is read once per frame, so all hands and the date use the same instant.
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            final int currentMinute = mCalendar.get(Calendar.MINUTE);
            final float secondsAngle = 2 * (float) Math.PI * (mCalendar.get(Calendar.SECOND) / 60f);
            final float minutesAngle = 2 * (float) Math.PI * ((mCalendar.get(Calendar.MINUTE) - 15) / 60f);
            final float hrsAngle = 2 * (float) Math.PI * ((mCalendar.get(Calendar.HOUR) + (currentMinute / 60f) - 3) / 12f);

            // The translate and scale below stay inside this save and restore pair.
            canvas.save();

            // draw background
            if (mBackgroundImage == null) {
                // No background is drawn in this case, and the toast is shown again on every frame
                // until a picture exists.
                Toast.makeText(getApplicationContext(), getString(R.string.txt_no_bkgrdimage), Toast.LENGTH_SHORT).show();
            } else {
                // For example, image width 3000, screen 1080 and offset 0.5 shift the picture 960
                // px to the left.
                if (mIsScrollBack) {
                    float maxHeightScroll = (mBackgroundImage.getWidth() - mWidth) * mXOffset; // width of the hidden part of the background image
                    canvas.drawBitmap(mBackgroundImage, -maxHeightScroll, 0, null);
                } else {
                    canvas.drawBitmap(mBackgroundImage, 0, 0, null);
                }
            }

            // draw clock face
            canvas.translate(mClockPosX, mClockPosY);
            if (mIsScrollClock) {
                // The clock only follows the pages after more than six offset callbacks, and only
                // while the launcher reports a step (more than one page). The shift is the pixel
                // offset times (1 + 1/step). For example, step 0.25 (five pages) gives a factor
                // of 5, so xPixels -270 moves the clock -1350 px.
                if (mScrollCount > 6 && mXOffsetStep > 0) canvas.translate(mXPixels * (1 + (1f / mXOffsetStep)), 0); // scroll clock
            }
            // Scaling after the translate keeps the position in screen pixels while the face
            // shrinks or grows around it; 90 gives 0.9.
            canvas.scale(mClockSize / 100, mClockSize / 100);
            if (!mIsInvisible) canvas.drawCircle(0f, 0f, circleRadius, mBackgroundPaint); // clock background hidden if mIsInvisible = true
            final String text0 = "ROSTOS"; // Text 1
            // Centered by subtracting half the measured width; the baseline sits half a radius
            // above the center.
            canvas.drawText(text0, -(mTextPaintName.measureText(text0) / 2), -(mHalfWidth * 0.5f), mTextPaintName);

            final String text1 = "QUARTZ"; // Text 2
            canvas.drawText(text1, -(mTextPaintSmall.measureText(text1) / 2), mHalfWidth * 0.66f, mTextPaintSmall);

            // Display date box
            canvas.drawPath(Utils.RoundedRect(
                    (mHalfWidth * 0.25f),
                    -(mHalfWidth * 0.08f),
                    (mHalfWidth * 0.75f),
                    (mHalfWidth * 0.08f),
                    10, 10, false), mHandPaintDate);

            // get actual date in display format
            String txt_calender = String.format("%s %s", mCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()),
                    mCalendar.get(Calendar.DAY_OF_MONTH));

            // A third of the text size below zero is used as the baseline to center the text
            // roughly on the box's middle line.
            float mLineHeight = mTextPaintName.getTextSize();
            // Weekday short name in the default locale plus the day of month, upper-cased and
            // centered near 0.51 of the radius, inside the box from 0.25 to 0.75.
            canvas.drawText(txt_calender.toUpperCase(), mHalfWidth * 0.51f - (mTextPaintName.measureText(txt_calender.toUpperCase()) / 2), (mLineHeight / 3), mTextPaintName);

            // Display battery box
            final String battPower = mBatteryLevel + "%";
            mLineHeight = mTextPaintName.getTextSize();
            // Mirror of the date box on the left, from -0.75 to -0.25 of the radius; the text is
            // centered at -0.4 and the icon at -0.66.
            canvas.drawPath(Utils.RoundedRect(
                    (-mHalfWidth * 0.75f),
                    (-mHalfWidth * 0.08f),
                    (-mHalfWidth * 0.25f),
                    (mHalfWidth * 0.08f),
                    10, 10, false), mHandPaintDate);
            canvas.drawText(battPower, -(mHalfWidth * 0.4f) - (mTextPaintName.measureText(battPower) / 2), (mLineHeight / 3), mTextPaintName);

            // Battery icon
            Drawable myDrawable = ContextCompat.getDrawable(RostosWallpaper.this, R.drawable.batt);
            // The icon is fixed at 60 by 40 units around its center, so its size follows only the
            // canvas scale, not mHalfWidth.
            myDrawable.setBounds((int) (-mHalfWidth * 0.66f + -30f), -20, (int) (-mHalfWidth * 0.66f + 30f), 20);
            // MULTIPLY tints the icon with the clock color.
            myDrawable.setColorFilter(mClockColor, PorterDuff.Mode.MULTIPLY);

            myDrawable.draw(canvas);

            // small numerals (all except 3, 6, 9, 12)
            final float numberRadiusS = mHalfWidth * 0.92f;
            final float charWr = mTextPaintZiffernS.getTextSize();
            // i / 6 times π is i·30°, and sin for x with -cos for y puts 12 on top. For example, i
            // = 2 gives 60°, x = 0.866 r and y = -0.5 r; i = 0 and 12 land on the same spot.
            for (int i = 0; i < 13; i++) {
                String text = i + "";
                float numberWidth = mTextPaintZiffernS.measureText(text);
                float portion = (i / 6f);
                float x = (float) Math.sin(portion * Math.PI) * numberRadiusS;
                float y = (float) -Math.cos(portion * Math.PI) * numberRadiusS;
                // Each numeral is centered horizontally and its baseline lowered by a third of the
                // text size to center it on the ring point.
                if (i == 1 || i == 2 || i == 4 || i == 5 || i == 7 || i == 8 || i == 10 || i == 11)
                    canvas.drawText(text, x - (numberWidth / 2), y + (charWr / 3), mTextPaintZiffernS);
            }

            // large numerals 3, 6, 9, 12
            final float numberRadiusL = mHalfWidth * 0.90f;
            // The vertical offsets of the large numerals follow the small numeral text size.
            final float charWrLin = mTextPaintZiffernS.getTextSize();
            for (int i = 0; i < 13; i++) {
                String text = i + "";
                float numberWidth = mTextPaintZiffernL.measureText(text);
                float portion = i / 6f;
                float x = (float) Math.sin(Math.PI * portion) * numberRadiusL;
                float y = (float) -Math.cos(Math.PI * portion) * numberRadiusL;
                // Each large numeral gets its own divisors to nudge it toward the ring; other
                // values of i draw nothing.
                switch (i) {
                    case 3:
                        canvas.drawText(text, (x - (numberWidth / 2.4f)), (y + (charWrLin / 2f)), mTextPaintZiffernL);
                        break;
                    case 6:
                        canvas.drawText(text, (x - (numberWidth / 2f)), (y + (charWrLin / 2f)), mTextPaintZiffernL);
                        break;
                    case 9:
                        canvas.drawText(text, (x - (numberWidth / 1.8f)), (y + (charWrLin / 1.8f)), mTextPaintZiffernL);
                        break;
                    case 12:
                        canvas.drawText(text, (x - (numberWidth / 2f)), (y + (charWrLin / 1.5f)), mTextPaintZiffernL);
                }
            }

            // sec, min, hrs face
            showHour(canvas, hrsAngle);
            showMinutes(canvas, minutesAngle);
            showSeconds(canvas, secondsAngle);
            // outer frame
            if (!mIsInvisible) canvas.drawCircle(0f, 0f, borderRadius, mHandPaintOutherFrame);
            canvas.restore();
        }

        /**
         * The hand is an open stroked path: from a point near the center at angle+1 rad to the
         * side points at ±0.08 rad on the hand length, the tip at 1.10 times the length, and back
         * to angle-1 rad. With mHalfWidth 600 the length is 330, the tip 363 and the base radius
         * 30.
         */
        private void showHour(Canvas canvas, float angle) {
            float halfRectThickness = mHalfWidth * 0.05f;
            float halfRectLen = mHalfWidth - (mHalfWidth * 0.45f);
            float overlap = 0.08f;

            pathHrOuter.reset();
            pathHrOuter.moveTo(
                    (float) Math.cos(angle + 1f) * halfRectThickness,
                    (float) Math.sin(angle + 1f) * halfRectThickness);
            pathHrOuter.lineTo(
                    (float) Math.cos(angle + overlap) * halfRectLen,
                    (float) Math.sin(angle + overlap) * halfRectLen);
            pathHrOuter.lineTo(
                    (float) Math.cos(angle) * halfRectLen * 1.10f,
                    (float) Math.sin(angle) * halfRectLen * 1.10f);
            pathHrOuter.lineTo(
                    (float) Math.cos(angle - overlap) * halfRectLen,
                    (float) Math.sin(angle - overlap) * halfRectLen);
            pathHrOuter.lineTo(
                    (float) Math.cos(angle - 1f) * halfRectThickness,
                    (float) Math.sin(angle - 1f) * halfRectThickness);
            canvas.drawPath(pathHrOuter, mHandPaintHrOuter);

            // draw day
            final float dayLen = mHalfWidth * 0.10f;
            // drawLine ignores the fill style and uses the 16·mSizeKorr stroke width, giving a
            // thick stub pointing along the hand.
            canvas.drawLine(0f, 0f,
                    (float) Math.cos(angle) * dayLen,
                    (float) Math.sin(angle) * dayLen, mHandPaintDay);
        }

        /**
         * Same shape as the hour hand but longer (0.8 of mHalfWidth), with narrower tip sides at
         * ±0.045 rad and base points at ±0.8 rad; with mHalfWidth 600 the length is 480 and the
         * tip 518.4.
         */
        private void showMinutes(Canvas canvas, float angle) {
            float halfRectThickness = mHalfWidth * 0.05f;
            float halfRectLen = mHalfWidth - (mHalfWidth * 0.2f);
            float overlap = 0.045f;
            pathMinOuter.reset();
            pathMinOuter.moveTo(
                    (float) Math.cos(angle + 0.8f) * halfRectThickness,
                    (float) Math.sin(angle + 0.8f) * halfRectThickness);
            pathMinOuter.lineTo(
                    (float) Math.cos(angle + overlap) * halfRectLen,
                    (float) Math.sin(angle + overlap) * halfRectLen);
            pathMinOuter.lineTo(
                    (float) Math.cos(angle) * halfRectLen * 1.08f,
                    (float) Math.sin(angle) * halfRectLen * 1.08f);
            pathMinOuter.lineTo(
                    (float) Math.cos(angle - overlap) * halfRectLen,
                    (float) Math.sin(angle - overlap) * halfRectLen);
            pathMinOuter.lineTo(
                    (float) Math.cos(angle - 0.8f) * halfRectThickness,
                    (float) Math.sin(angle - 0.8f) * halfRectThickness);
            canvas.drawPath(pathMinOuter, mHandPaintMinOuter);

            // draw day
            final float dayLen = mHalfWidth * 0.10f;
            canvas.drawLine(0f, 0f,
                    (float) Math.cos(angle) * dayLen,
                    (float) Math.sin(angle) * dayLen, mHandPaintDay);
        }

        private void showSeconds(Canvas canvas, float angle) {
            // The 50 px cut is in unscaled units, so the gap to the rim does not follow
            // mHalfWidth.
            final float secRadius = mHalfWidth - 50;
            final float x = (float) Math.sin(angle) * secRadius;
            final float y = (float) -Math.cos(angle) * secRadius;
            canvas.drawLine(0f, 0f, x, y, mHandPaintSecondsOuter);
            // A short, thick counterweight a quarter of the hand's length points the opposite way.
            canvas.drawLine(-x / 4f, -y / 4f, 0f, 0f, mHandPaintSecondsInner);
            // Center cap rings of fixed radius, scaled only by the canvas scale.
            canvas.drawCircle(0f, 0f, 32f, mHandPaintSecondsCenter);
            canvas.drawCircle(0f, 0f, 16f, mHandPaintSecondsCenter);
            canvas.drawCircle(0f, 0f, 8f, mHandPaintDay);
        }

        private void saveUserSettings() {
            // apply writes in the background; the change also reaches this engine's own listener.
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean("prefOffsetsChangedWorking", isOnOffsetsChangedWorking);
            editor.apply();
        }

        private void getUserSettings() {
            // A stored int of 1 is taken as unset and replaced below by a resource color, so a
            // color stored as exactly 1 also becomes the resource color.
            mSecondColor = mSharedPrefs.getInt("prefSecondColor", 1);
            mOutherFrameColor = mSharedPrefs.getInt("prefBorderColor", 1);
            mBackColor = mSharedPrefs.getInt("prefBackColor", 1);
            mClockColor = mSharedPrefs.getInt("prefClockColor", 1);
            mClockPosX = mSharedPrefs.getFloat("prefClockPosX", mWidth / 2f);
            mClockPosY = mSharedPrefs.getFloat("prefClockPosY", mHeight / 2f);
            mClockSize = mSharedPrefs.getFloat("prefClockSize", 90f);
            mIsReadPermission = mSharedPrefs.getBoolean("prefIsReadPermission", false);
            mIsScrollBack = mSharedPrefs.getBoolean("prefScrollBack", false); // default is false
            mIsScrollClock = mSharedPrefs.getBoolean("prefScrollClock", false); // default is false
            isOnOffsetsChangedWorking = mSharedPrefs.getBoolean("prefOffsetsChangedWorking", false); // default is false
            mIsInvisible = mSharedPrefs.getBoolean("prefIsInvisible", false); // default is false
            if (mOutherFrameColor == 1)
                mOutherFrameColor = ContextCompat.getColor(RostosWallpaper.this, R.color.color_outherframe);
            if (mSecondColor == 1)
                mSecondColor = ContextCompat.getColor(RostosWallpaper.this, R.color.color_second);
            if (mBackColor == 1)
                mBackColor = ContextCompat.getColor(RostosWallpaper.this, R.color.color_backcolor);
            if (mClockColor == 1)
                mClockColor = ContextCompat.getColor(RostosWallpaper.this, R.color.color_hrmin);
            // Only negative sizes are replaced; zero is kept.
            if (mClockSize < 0) mClockSize = 90f;
            getBackground(mWidth, mHeight); // action after user change background
        }

        private void getBackground(int w, int h) {
            // When the permission flag is off, the picture loaded earlier is kept, unscaled, and
            // scaled again. The default drawable is used only when no picture exists yet.
            if (mIsReadPermission) mBackgroundImageOrig = Utils.getCroppedPhoto(RostosWallpaper.this);
            // The default drawable is converted once and then kept as the source until a cropped
            // photo replaces it.
            if (mBackgroundImageOrig == null)
                mBackgroundImageOrig = drawableToBitmap(ContextCompat.getDrawable(RostosWallpaper.this.getApplicationContext(),  // Standard backgrounds
                        R.drawable.default_back));
            // Scroll mode in portrait scales to the screen height with the aspect kept, giving a
            // wider picture that drawFace shifts; otherwise the picture is stretched to w by h
            // without filtering.
            if (mIsScrollBack && !getScreenOrientation()) { // scroll background
                mBackgroundImage = scaleImageKeepAspectRatio(mBackgroundImageOrig, mHeight);
            } else {
                mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImageOrig, w, h, false);
            }
        }

        /**
         * True for rotations of 90 or 270 degrees from the display's natural orientation, and
         * false for 0 and 180.
         */
        private boolean getScreenOrientation() {
            WindowManager wm = (WindowManager) RostosWallpaper.this.getSystemService(WINDOW_SERVICE);
            int orientation = wm.getDefaultDisplay().getRotation();
            return orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270;
        }

        public Bitmap scaleImageKeepAspectRatio(Bitmap image, int newHeight) {
            // Width is multiplied before dividing to keep integer precision; for example, 1500 by
            // 1000 at height 2400 becomes 3600 wide.
            int newWidth = image.getWidth() * newHeight / image.getHeight();
            return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            getUserSettings();
            init();
        }

        /**
         * All engines share one battery registration on the service, which lasts while any of them
         * holds it. This engine's flag prevents holding it twice, and prevents releasing it when
         * this engine never held it.
         */
        private void registerReceiver() {
            if (!mRegisteredBatteryReceiver) {
                mRegisteredBatteryReceiver = true;
                registerMyReceiver();
            }
        }

        private void unregisterReceiver() {
            // Clearing the flag first means a second call does nothing, so the shared count drops
            // once per registration.
            if (mRegisteredBatteryReceiver) {
                mRegisteredBatteryReceiver = false;
                unregisterMyReceiver();
            }
        }
    }
}
