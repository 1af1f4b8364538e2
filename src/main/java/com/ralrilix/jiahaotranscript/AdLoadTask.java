/*
 * Waits in the background until the static loadFinished flag, set by TranscriptLoader's network
 * callback, turns true. It then copies the loader's video fields into MainActivity on the UI
 * thread. When both ad URLs are non-empty, it shows the ad image view, starts an ImageLoadTask to
 * fill it, and attaches an AdClickListener that opens the link.
 */
package com.ralrilix.jiahaotranscript;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.ralrilix.jiahaotranscript.data.ImageLoadTask;
import com.ralrilix.jiahaotranscript.data.TranscriptLoader;

class AdLoadTask extends AsyncTask<String, Integer, String> {
    final MainActivity activity;
    final TranscriptLoader loader;

    AdLoadTask(MainActivity activity, TranscriptLoader loader) {
        this.activity = activity;
        this.loader = loader;
    }


    @Override
    protected String doInBackground(String... params) {
        // Busy-waits on the static flag; cancelling the task is the only other way out of this
        // loop.
        while (!TranscriptLoader.loadFinished) {
            if (isCancelled())
                return null;
        }
        if (TranscriptLoader.loadFailed) {
            TranscriptLoader.loadFailed = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        activity.videoId = loader.videoId;
        activity.videoName = loader.videoName;
        activity.searchKeywords = loader.searchKeywords;
        if (!TextUtils.isEmpty(loader.adImageUrl) && !TextUtils.isEmpty(loader.adLinkUrl)) {
            activity.adImageView.setVisibility(View.VISIBLE);
            new ImageLoadTask(activity.adImageView).execute(loader.adImageUrl);
            activity.adImageView.setOnClickListener(new AdClickListener(this));
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
