/*
 * Supplies the grid cells for the `back<n>` drawables, collecting their ids by the same reflection
 * loop as `GalleryActivity`, so each position means the same image in both. Every cell is a new
 * `ImageView` sized from the saved "prefmWidth" and filled by Picasso. `getItem` and `getItemId`
 * return null and 0, so callers work with the position.
 */
package com.solvovan.liverostos;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<Integer> seriesOfImages = new ArrayList<>();

    /**
     * Read once, in the constructor; it is 0 when "prefmWidth" has never been stored.
     */
    private int mWidth;
    ImageAdapter(Context c) {

        int drawableCounter = 1;
        int resID = 0;

        // collect back1, back2, ... until the next drawable is missing
        do{
            try {
                Field field = R.drawable.class.getField("back" + drawableCounter);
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

        mContext = c;
        // Has to follow the `mContext` assignment, because `getUserSettings` reads preferences
        // through `mContext`.
        getUserSettings();

    }

    public int getCount() {
      return seriesOfImages.size();
    }

    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {

      ImageView imageView;

      // `convertView` is ignored, so each call builds a new view.
      imageView = new ImageView(mContext);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // For example, with `mWidth` of 1080 a cell is 450×432 pixels; with 0 it is 0×0.
      imageView.setLayoutParams(new AbsListView.LayoutParams((int)(mWidth/2.4), (int)(mWidth/2.5)));

      // `fit()` resizes the image to the view's measured size, which comes from the layout params
      // set above.
      Picasso.get().load(seriesOfImages.get(position)).fit().into(imageView);

      return imageView;
    }

    private void getUserSettings(){

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mWidth = sharedPrefs.getInt("prefmWidth", 0);

    }

}
