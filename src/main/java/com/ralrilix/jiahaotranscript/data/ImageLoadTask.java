/*
 * Downloads an image from the URL given as the first execute argument on a background thread,
 * decodes it with BitmapFactory and sets it on the ImageView on the UI thread.
 */
package com.ralrilix.jiahaotranscript.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    public static Bitmap lastBitmap;

    public ImageLoadTask(ImageView imageView) {
        super();
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String urlDisplay = params[0];
        Bitmap result = null;
        try {
            URL url = new URL(urlDisplay);
            InputStream stream = url.openStream();
            result = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also kept in a static field shared by every task; on any download or decode failure,
        // both this field and the view's image become null.
        lastBitmap = result;
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        imageView.setImageBitmap(result);
    }
}
