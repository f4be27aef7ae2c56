/*
 * Shared base for the app's Robolectric tests. It starts MainActivity through an
 * ActivityController, drives it with real clicks, menu choices and looper runs, and reads results
 * back from views, dialogs, saved preferences and the saved background file. Each launch is
 * recorded in started, and after every test resetStore tears those activities down and clears the
 * test purchase so no state leaks into the next test. The menu helpers build on click and idle:
 * openMenu clicks the colour button, runs the main looper, then searches the window roots for the
 * popup's list, and choose and menuItemIds call openMenu. Colour checks go through near, which
 * allows small per-channel differences.
 */
package com.solvovan.liverostos;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as its launcher does and drives it through its own views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * The application and its default preferences are the same store MainActivity writes its
     * settings to, so values committed here before a launch are what that launch finds.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Controllers of every launch in the current test, kept so closeApp can end each activity that
     * is still alive.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * Runs after each test. It closes the open screens first, then passes null to
     * setOwnedPurchaseForTest so a purchase one test handed in cannot carry into the next.
     */
    @After
    public void resetStore() {
        closeApp();
        BillingClient.setOwnedPurchaseForTest(null);
    }

    /** Closes every screen that the test opened, as leaving the app does. */
    protected void closeApp() {
        for (ActivityController<MainActivity> controller : started) {
            // Activities already destroyed are skipped so their lifecycle is not driven a second
            // time. The others go through pause, stop and destroy in the order a screen normally
            // leaves.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // Cleared so that a later closeApp, including the one resetStore makes after a test
        // already closed the app, finds nothing left to close.
        started.clear();
    }

    protected MainActivity launch() {
        // setup runs create, start, post-create, resume and visible, so the activity is on screen.
        // The looper is then idled so work posted during start, such as dialogs, has run before
        // the caller looks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** A start after the storage permission was granted and its flag stored. */
    protected MainActivity launchPermitted() {
        // The flag is committed synchronously before launch, and the permission is granted in the
        // shadow application, so the start sees both as a device would after a grant.
        prefs.edit().putBoolean("prefIsReadPermission", true).commit();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        return launch();
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, so work posted by clicks, dialogs and popups
        // is done before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Opens the colour button's popup menu and returns its list. */
    protected static ListView openMenu(MainActivity activity) {
        click(activity, R.id.btn_sel_col);
        // The popup menu lives in its own window rather than the activity's view tree, so every
        // root view the window manager holds is searched, from the last name back to the first.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            ListView list = find(windows.getRootView(names[i]), ListView.class);
            // A ListView whose first item is a MenuItem is taken as the popup's list, which tells
            // it apart from other lists on screen. getItem(0) needs the list to hold at least one
            // item.
            if (list != null && list.getAdapter().getItem(0) instanceof MenuItem) return list;
        }
        throw new AssertionError("no popup menu shown");
    }

    protected static List<Integer> menuItemIds(MainActivity activity) {
        ListView list = openMenu(activity);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        return ids;
    }

    /** Chooses an item of the popup menu as a user's tap does. */
    protected static void choose(MainActivity activity, int itemId) {
        ListView list = openMenu(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Passes the row position and uses the item id as the row id, with no row view.
                // The looper then runs whatever the choice posts.
                list.performItemClick(null, i, itemId);
                idle();
                return;
            }
        }
        // Reached only when no row carries itemId, as when the menu leaves that item out.
        fail("menu item not shown: " + itemId);
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Depth-first, pre-order search: a view comes before its children, and children are visited in
     * index order. find therefore returns the outermost match that comes first in that order.
     */
    protected static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    protected static AlertDialog latestAlert(int messageId) {
        // Takes the most recently shown dialog, and the cast needs it to be an androidx
        // AlertDialog. The check fails unless the dialog is showing and its message equals
        // messageId resolved in the dialog's own context.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        String expected = dialog.getContext().getString(messageId);
        if (!expected.equals(message.getText().toString())) fail("dialog says " + message.getText());
        return dialog;
    }

    protected static Bitmap preview(MainActivity activity) {
        ImageView view = activity.findViewById(R.id.imageView);
        // Needs the preview's drawable to be a BitmapDrawable. Pixel checks read the returned
        // bitmap.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    protected File savedBackground() {
        // The same file Utils.getCroppedPhoto reads: imageDir/background.jpg in the app's private
        // storage.
        return new File(app.getDir("imageDir", Context.MODE_PRIVATE), "background.jpg");
    }

    protected void saveBackground(int color, int width, int height) throws Exception {
        writePicture(savedBackground(), color, width, height);
    }

    /** Writes a picture of one colour as a JPEG file. */
    protected static void writePicture(File file, int color, int width, int height) throws Exception {
        // An ARGB_8888 bitmap filled with one colour. JPEG stores no alpha, and even at quality
        // 100 it shifts channels slightly, which near allows for.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    protected int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    /** Whether two colours match within what JPEG and anti-aliasing change. */
    protected static boolean near(int expected, int actual) {
        // Alpha is ignored, and each of red, green and blue must differ by less than 12. For
        // example, red 200 against 211 passes with a difference of 11, while 200 against 212 fails
        // with 12.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    protected static void assertColor(int expected, int actual) {
        // Both colours are printed as eight hex digits, alpha first, so a failure shows the exact
        // values.
        if (!near(expected, actual)) fail(String.format("expected #%08X, was #%08X", expected, actual));
    }

    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so name
        // must be declared on that class. setAccessible makes private fields readable.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
