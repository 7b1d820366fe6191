package br.com.ralvefen.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads one image from the URL in params[0]; returns null on any failure, including an invalid URL
 * or undecodable data.
 */
public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        try {
            URL imageUrl = new URL(params[0]);
            InputStream stream = imageUrl.openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception ignored) {

        }
        return bitmap;
    }

}
