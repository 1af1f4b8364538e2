/*
 * Reports Home and Recents presses to a ScreenEventListener by listening for the system broadcast
 * that closes system dialogs and reading its reason extra. Call setListener first, since it
 * creates the receiver; register and unregister do nothing until then.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrilix.jiahaotranscript.listener.ScreenEventListener;

public class ScreenEventManager {
    private Context context;
    private HomeKeyReceiver receiver;
    private IntentFilter filter;
    private ScreenEventListener listener;

    public ScreenEventManager(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(ScreenEventListener listener) {
        this.listener = listener;
        this.receiver = new HomeKeyReceiver();
    }

    public void register() {
        if (receiver != null)
        context.registerReceiver(receiver, filter);
    }

    /**
     * Must follow a register on the same context, because the platform throws for a receiver that
     * was never registered.
     */
    public void unregister() {
        if (receiver != null)
        context.unregisterReceiver(receiver);
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // Only the reasons homekey and recentapps are passed on; any other reason, a
                // missing reason or a missing listener is ignored.
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if (listener != null) {
                        if (reason.equals("homekey"))
                            listener.onHomeKey();
                        else if (reason.equals("recentapps")) {
                            listener.onRecentApps();
                        }
                    }
                }
            }
        }
    }
}
