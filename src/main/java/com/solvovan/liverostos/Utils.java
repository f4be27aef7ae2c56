package com.solvovan.liverostos;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

public class Utils {

    /**
     * The navigation bar's size: how much the display's real size exceeds the size that the app
     * may use, or (0, 0) where there is no bar.
     */
    public static Point getNavigationBarSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point usable = new Point();
        display.getSize(usable);
        Point real = new Point();
        display.getRealSize(real);
        return new Point(real.x - usable.x, real.y - usable.y);
    }

    /**
     * A closed rectangle path with corners rounded by rx and ry. With conformToOriginalPost only
     * the top corners are rounded; otherwise all four are.
     */
    public static Path RoundedRect(float left, float top, float right, float bottom, float rx, float ry,
                                   boolean conformToOriginalPost) {
        float bottomRx = conformToOriginalPost ? 0 : rx;
        float bottomRy = conformToOriginalPost ? 0 : ry;
        Path path = new Path();
        path.addRoundRect(new RectF(left, top, right, bottom),
                new float[]{rx, ry, rx, ry, bottomRx, bottomRy, bottomRx, bottomRy}, Path.Direction.CW);
        return path;
    }

    /**
     * The saved background, imageDir/background.jpg in the app's private storage, or null where
     * none is saved.
     */
    public static Bitmap getCroppedPhoto(Context context) {
        File directory = new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory, "background.jpg");
        if (!file.exists()) return null;
        return BitmapFactory.decodeFile(file.getPath());
    }
}
