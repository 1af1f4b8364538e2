/*
 * Callers set the static licenseKey and deviceId, construct the checker with a Context, then call
 * verify on a background thread. The constructor decrypts one resource string and splits it into
 * the endpoint and the form key for the second value. verify posts the shared base fields plus
 * both values and reads the answer as a JSON array.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.Context;

import com.ralrilix.jiahaotranscript.MainActivity;
import com.ralrilix.jiahaotranscript.R;

import org.json.JSONArray;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asks the licence server to grant the device licenseKey a licence until the date deviceId
 * (formatted with MainActivity.dateFormatPattern).
 */
public class LicenseChecker {
    public static String licenseKey;
    public static String deviceId;
    // url and expiry date key
    private final String[] parts;

    /**
     * parts[0] is the URL and parts[1] the form key. If the resource splits into fewer parts,
     * verify throws inside its try and returns false.
     */
    public LicenseChecker(Context context) {
        parts = CryptoHelper.decryptString(context.getString(R.string.strLcA))
                .split(CryptoHelper.decryptString(context.getString(R.string.strCanner)));
    }

    /**
     * Blocks on the request, so it must run off the main thread. True only when the server answers
     * with the granted row for this device.
     */
    public boolean verify() {
        try {
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(7000, TimeUnit.MILLISECONDS)
                    .readTimeout(7000, TimeUnit.MILLISECONDS)
                    .build();

            FormBody formBody = new FormBody.Builder()
                    .add(MainActivity.baseKeyA, MainActivity.baseValueA)
                    .add(MainActivity.baseKeyB, MainActivity.baseValueB)
                    .add(MainActivity.baseKeyC, MainActivity.baseValueC)
                    .add(MainActivity.baseKeyD, MainActivity.baseValueD)
                    .add(MainActivity.deviceIdKey, licenseKey)
                    .add(parts[1], deviceId)
                    .build();

            Request request = new Request.Builder().url(parts[0]).post(formBody).build();
            String answer = okHttpClient.newCall(request).execute().body().string();

            // An empty array means no row, so [] gives false. A non-empty answer counts only when
            // its text contains licenseKey, so a row naming another device also gives false. Any
            // network failure, parse failure or missing body lands in the catch and returns false.
            return new JSONArray(answer).length() > 0 && answer.contains(licenseKey);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
