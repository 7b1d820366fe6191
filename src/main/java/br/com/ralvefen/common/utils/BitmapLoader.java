package br.com.ralvefen.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads one image from the URL in params[0] off the main thread and sets it on the target view when
 * it ends; the image is null on any failure, including an invalid URL or undecodable data.
 */
public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {

    private final ImageView target;

    public BitmapLoader(ImageView target) {
        this.target = target;
    }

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

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        target.setImageBitmap(bitmap);
    }

}
