/*
 * Callbacks that ScreenEventManager invokes for Home and Recents key presses.
 */
package com.ralrilix.jiahaotranscript.listener;

public interface ScreenEventListener {
    void onHomeKey();

    void onRecentApps();
}
