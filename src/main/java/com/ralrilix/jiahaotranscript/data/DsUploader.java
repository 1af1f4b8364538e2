/*
 * Reads the static clickName when the object is constructed, so a later change to clickName does
 * not alter this report. The report goes through MainActivity.reportEvent on a new thread.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.Context;

import com.ralrilix.jiahaotranscript.MainActivity;

/**
 * Posts one click of this device, named by clickName, to the backend off the main thread.
 */
public class DsUploader {
    public static String clickName;

    public DsUploader(Context context) {
        final String clicked = clickName;
        new Thread(new Runnable() {
            public void run() {
                MainActivity.reportEvent(clicked, MainActivity.emptyString);
            }
        }).start();
    }
}
