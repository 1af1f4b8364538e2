/*
 * Opens the ad link URL from the task's loader through the task's activity when the ad image is
 * tapped.
 */
package com.ralrilix.jiahaotranscript;

import android.view.View;

class AdClickListener implements View.OnClickListener{
    final AdLoadTask loadTask;

    AdClickListener(AdLoadTask loadTask) {
        super();
        this.loadTask = loadTask;
    }

    @Override
    public void onClick(View v) {
        loadTask.activity.openUrl(loadTask.loader.adLinkUrl);
    }
}
