/*
 * Downloads one image from a URL when run and decodes it into a Bitmap, which getImage returns
 * afterwards. Callers must wait for run to finish, for example by joining its thread, before
 * reading the result.
 */
package io.motive.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ImageLoader implements Runnable {
    private Bitmap image;
    private String url;

    ImageLoader(String url) {
        this.url = url;
    }

    Bitmap getImage() {
        return image;
    }

    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            InputStream is = connection.getInputStream();
            // The result is null if the stream cannot be decoded. After an IOException, image
            // keeps its earlier value, which is null for a fresh loader.
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.e("NOTIF", "Could not retrieve large image");
        } finally {
            if (connection != null) {
                // The connection is released whether the download succeeded or failed.
                connection.disconnect();
            }
        }
    }
}
