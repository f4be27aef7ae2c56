/*
 * Shows a grid of the `back1`, `back2`, … drawables and lets the user pick one as a background. A
 * tap scales the chosen bitmap to the screen height, writes it as "background.jpg" in the private
 * "imageDir", and finishes with `RESULT_OK` and the extra "result"="ok_clicked". The grid's
 * `ImageAdapter` builds its own id list by the same reflection, and the click position indexes
 * this activity's list, so both lists must match.
 */
package com.solvovan.liverostos;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Screen height in pixels, which becomes the height of the saved image.
     */
    private int mHeight;
    private final ArrayList<Integer> seriesOfImages = new ArrayList<>();
    ImageAdapter myImageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        mHeight = getResources().getDisplayMetrics().heightPixels;
        GridView gridview = findViewById(R.id.gridview);

        myImageAdapter = new ImageAdapter(GalleryActivity.this);
        gridview.setAdapter(myImageAdapter);
        gridview.setOnItemClickListener(myOnItemClickListener);

        // Counting starts at 1. `getField` throws once `back<n>` does not exist, and the catch
        // sets `resID` to 0, which ends the loop. For example, if `back1` to `back3` exist, three
        // ids are added and `back4` stops the loop.
        int drawableCounter = 1;
        int resID = 0;

        // collect back1, back2, ... until the next drawable is missing
        do{

            try {

                Field field = R.drawable.class.getField("back" + drawableCounter);
                // `getInt(null)` works because the fields of `R.drawable` are static.
                resID = field.getInt(null);

                if(resID != 0){
                    seriesOfImages.add(resID);
                }

            }catch (Exception e) {
                Log.e("MyTag", "Failure to get drawable id.", e);
                resID = 0;
            }

            drawableCounter++;

        }while (resID != 0);

    }

    final AdapterView.OnItemClickListener myOnItemClickListener = (a, v, position, id) -> {

        Drawable d = ResourcesCompat.getDrawable(getApplicationContext().getResources(), seriesOfImages.get(position), null);
        // The cast works only if each `back<n>` drawable is a bitmap; any other drawable type
        // throws `ClassCastException`.
        Bitmap image =((BitmapDrawable) d).getBitmap();

        Bitmap newImage = scaleImageKeepAspectRatio(image, mHeight );
        saveImageToInternalStorage(newImage);

        // The launching intent is reused as the result intent.
        Intent returnIntent = getIntent();
        returnIntent.putExtra("result","ok_clicked");
        setResult(RESULT_OK, returnIntent);
        finish();

    };

    public void saveImageToInternalStorage(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", MODE_PRIVATE);
        // The file name is fixed, so each pick overwrites the one before.
        File mypath = new File(directory, "background.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap scaleImageKeepAspectRatio(Bitmap src , int newHeight) {
        // Multiplying before dividing keeps the integer result exact enough. For example, a
        // 1080×720 source scaled to a height of 1920 gets a width of 1080*1920/720 = 2880.
        int width = src.getWidth() * newHeight / src.getHeight();
        return Bitmap.createScaledBitmap(src, width, newHeight, true);
    }

}
