package com.ralrilix.jiahaotranscript.data;

import android.content.Context;

import com.ralrilix.jiahaotranscript.MainActivity;

/**
 * Posts one click of this device, named by deviceToken, to the backend off the main thread.
 */
public class DsUploader {
    public static String deviceToken;

    public DsUploader(Context context) {
        final String clicked = deviceToken;
        new Thread(new Runnable() {
            public void run() {
                MainActivity.reportEvent(clicked, MainActivity.emptyString);
            }
        }).start();
    }
}
