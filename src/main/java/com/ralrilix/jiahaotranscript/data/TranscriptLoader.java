/*
 * Fetches ad and video settings from a remote endpoint once per construction and reports
 * completion through the static loadFinished and loadFailed flags that AdLoadTask polls. The
 * constructor resets both flags and builds a CryptoHelper, so the endpoint URL, form fields and
 * separator can be decrypted from string resources. It then configures an OkHttp client with
 * 3-second timeouts and starts an asynchronous POST. The response is parsed as a JSON array, and
 * the entry matching MainActivity.displayLanguage fills the public video and ad fields.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ralrilix.jiahaotranscript.MainActivity;
import com.ralrilix.jiahaotranscript.R;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;

public class TranscriptLoader {
    private ConnectionSpec connectionSpec;
    private OkHttpClient httpClient;
    private String responseBody;

    public String videoId;
    public String searchKeywords;
    public String videoName;
    public String adImageUrl;
    public String adLinkUrl;
    /**
     * Shared by every loader; each new loader resets it to false.
     */
    public static boolean loadFinished = false;

    private CryptoHelper cryptoHelper;
    private String separator;
    private String adsUrl;
    private String[] wcParts;
    public static boolean loadFailed = false;

    public TranscriptLoader(Context context) {
        loadFinished = false;
        loadFailed = false;
        cryptoHelper = new CryptoHelper(context);
        // The CryptoHelper built just above must exist before these calls, because decryptString
        // reads the key parts it sets.
        separator = CryptoHelper.decryptString(context.getString(R.string.strCanner));
        adsUrl = CryptoHelper.decryptString(context.getString(R.string.strYoutubeAdsLink));
        // Split into name-value pairs for the form; fetchConfig reads eight entries, indices 0 to
        // 7.
        wcParts = CryptoHelper.decryptString(context.getString(R.string.strWcList_P)).split(separator);

        connectionSpec = new ConnectionSpec
                .Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                .build();

        OkHttpClient.Builder clientBuilder;
        // API 19 and below keep OkHttp's default connection specs; newer versions accept only TLS
        // 1.2 with the three GCM suites listed.
        if (Build.VERSION.SDK_INT <= 19) {
            clientBuilder = new OkHttpClient().newBuilder();
        } else {
            clientBuilder = new OkHttpClient().newBuilder()
                    .connectionSpecs(Collections.singletonList(connectionSpec));
        }
        httpClient = clientBuilder
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .build();

        fetchConfig();
    }

    private void parseResponse(String jsonString) {
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            // An empty array ends loading without failure and leaves every field null.
            if (jsonArray.length() <= 0) {
                loadFinished = true;
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                String lan = jsonArray.getJSONObject(i).getString("lan");
                // An entry whose lan equals the display language overwrites the fields, and a
                // later matching entry wins; a non-matching entry fills them only while videoId is
                // still empty. For entries en then zh with display zh, en fills the fields first
                // and zh then replaces them.
                if (MainActivity.displayLanguage.equals(lan)) {
                    videoId = jsonArray.getJSONObject(i).getString("video_id");
                    searchKeywords = jsonArray.getJSONObject(i).getString("search_keywords");
                    videoName = jsonArray.getJSONObject(i).getString("video_name");
                    adImageUrl = jsonArray.getJSONObject(i).getString("image_ad_image_url");
                    adLinkUrl = jsonArray.getJSONObject(i).getString("image_ad_link_url");
                } else {
                    if (TextUtils.isEmpty(videoId) ) {
                        videoId = jsonArray.getJSONObject(i).getString("video_id");
                        searchKeywords = jsonArray.getJSONObject(i).getString("search_keywords");
                        videoName = jsonArray.getJSONObject(i).getString("video_name");
                        adImageUrl = jsonArray.getJSONObject(i).getString("image_ad_image_url");
                        adLinkUrl = jsonArray.getJSONObject(i).getString("image_ad_link_url");
                    }
                }
            }
            loadFinished = true;
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON or a missing key also ends the wait, with loadFailed set so that
            // AdLoadTask can clear it.
            loadFinished = true;
            loadFailed = true;
        }
    }

    public void fetchConfig() {
        responseBody = "";

        FormBody body = new FormBody.Builder()
                .add(wcParts[0], wcParts[1])
                .add(wcParts[2], wcParts[3])
                .add(wcParts[4], wcParts[5])
                .add(wcParts[6], wcParts[7])
                .build();

        Request request = new Request.Builder()
                .url(adsUrl)
                .post(body)
                .build();

        // The call runs on an OkHttp thread; a network error ends the wait without setting
        // loadFailed and without filling any field.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TranscriptLoader.loadFinished = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                ResponseBody body = response.body();
                // Runs on an OkHttp thread; string() reads the whole body, and a read that fails
                // ends the wait as a network failure does.
                try {
                    responseBody = body.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }

                parseResponse(responseBody);
            }
        });
    }

}
