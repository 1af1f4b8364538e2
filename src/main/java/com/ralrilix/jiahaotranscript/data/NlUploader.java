/*
 * Computes on the calling thread how many characters the record gained since
 * MainActivity.transcriptLength was taken, then posts that count from a new thread. The post
 * carries the count, the record id and the device id. Both numbers are captured before the thread
 * starts, so later changes to recordId or transcriptLength do not alter the report.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.Context;

import com.ralrilix.jiahaotranscript.MainActivity;
import com.ralrilix.jiahaotranscript.R;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Reports to the backend how many letters the last recording added to the record recordId: its
 * saved text length less MainActivity.transcriptLength, the length before recording.
 */
public class NlUploader {
    public static int recordId;

    public NlUploader(Context context) {
        final int id = recordId;
        // For example, a saved text of 250 characters with transcriptLength 180 reports 70. The
        // count goes negative if the text shrank.
        final int letters = new TranscriptDao(context).getFirstText(id).length() - MainActivity.transcriptLength;
        // url, record id key and letters key
        final String[] parts = CryptoHelper.decryptString(context.getString(R.string.strNlA))
                .split(CryptoHelper.decryptString(context.getString(R.string.strCanner)));

        new Thread(new Runnable() {
            public void run() {
                try {
                    OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                            .connectTimeout(3000, TimeUnit.MILLISECONDS)
                            .readTimeout(3000, TimeUnit.MILLISECONDS)
                            .build();

                    FormBody formBody = new FormBody.Builder()
                            .add(MainActivity.baseKeyA, MainActivity.baseValueA)
                            .add(MainActivity.baseKeyB, MainActivity.baseValueB)
                            .add(MainActivity.baseKeyC, MainActivity.baseValueC)
                            .add(MainActivity.baseKeyD, MainActivity.baseValueD)
                            .add(MainActivity.deviceIdKey, MainActivity.deviceId)
                            .add(parts[1], String.valueOf(id))
                            .add(parts[2], String.valueOf(letters))
                            .build();

                    Request request = new Request.Builder().url(parts[0]).post(formBody).build();
                    // Only the body is closed; the answer is ignored. Failures are printed and
                    // nothing else happens, so a lost report is never retried.
                    okHttpClient.newCall(request).execute().body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
