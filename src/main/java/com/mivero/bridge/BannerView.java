/*
 * Downloads and shows one companion banner image. setBannerSize has to be called before showAd,
 * because showAd looks for a banner with exactly the stored size. The first matching entry's URL
 * is decoded on the thread pool, and the bitmap is set back on the main thread in onPostExecute.
 * release cancels a pending download and clears the image. With no matching entry, or a failed
 * download, the view stays empty.
 */
package com.mivero.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows the ad's companion banner image of the size set by setBannerSize.
 */
public class BannerView extends ImageView {
    private static final String TAG = Log.makeTag("BannerView");

    private int mWidth;
    private int mHeight;
    private ImageTask mImageTask;

    public BannerView(Context context) {
        super(context);
    }

    public void setBannerSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Loads the image of the ad's "banners" entry whose width and height match, off the main thread. */
    public void showAd(Bundle ad) {
        ArrayList<Bundle> banners = ad.getParcelableArrayList("banners");
        if (banners == null) return;
        for (Bundle banner : banners) {
            // Sizes must match exactly, so an entry of 320x50 matches only setBannerSize(320, 50).
            // A missing width or height reads as 0 from the Bundle.
            if (banner != null && banner.getInt("width") == mWidth && banner.getInt("height") == mHeight) {
                mImageTask = new ImageTask();
                mImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, banner.getString("url"));
                return;
            }
        }
    }

    public void release() {
        if (mImageTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a download that
            // finishes after release sets no image.
            mImageTask.cancel(true);
            mImageTask = null;
        }
        setImageDrawable(null);
    }

    private class ImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            try (InputStream is = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                Log.w(TAG, e, "Banner download failed:", urls[0]);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) setImageBitmap(bitmap);
        }
    }
}
