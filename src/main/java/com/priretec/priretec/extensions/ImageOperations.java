/*
 * Holds a background image loader. The download and decoding run off the UI thread, and only the
 * finished bitmap is put into the view on the UI thread.
 */
package com.priretec.priretec.extensions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageOperations {
    /** Loads the image at the given URL into the ImageView; a failed load leaves the view as it is. */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used. Try-with-resources closes the stream even when decoding
            // fails, and any exception, a bad URL or a network error alike, gives null.
            try (InputStream in = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // decodeStream also returns null for data that is not an image, so such data also
            // leaves the view unchanged.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
        }
    }
}
