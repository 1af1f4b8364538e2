/*
 * Test fixture that plays the device side for Robolectric. prepare resets app statics and installs
 * the signing certificate, the ANDROID_ID, permissions, a speech recognizer and its language list;
 * launch prepares and then starts MainActivity. The other helpers run the main looper, read toasts
 * and dialogs, decrypt settings as the app does, and wait for Backend posts. Background threads
 * post back to the main looper, so waitFor alternates idling the looper with short sleeps.
 */
package com.ralrilix.jiahaotranscript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.ralrilix.jiahaotranscript.backend.Backend;
import com.ralrilix.jiahaotranscript.data.CryptoHelper;
import com.ralrilix.jiahaotranscript.services.DsService;
import com.ralrilix.jiahaotranscript.services.TtsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The host's part, as a device and its user would play it; the start example and the tests share it. */
public class Host {
    /**
     * The same ANDROID_ID for every test, unless a test prepares another one, as
     * addUserOnAdminDevice does.
     */
    public static final String ANDROID_ID = "5e1f0c2a9b7d3e41";
    /**
     * Returned as the recognizer's supported languages.
     */
    public static final String[] LANGUAGES = {"en-US", "zh-TW", "ja-JP", "fr-FR"};

    static {
        // A spinner reports a selection on layout, and only when it changed, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Plays the device and launches MainActivity. */
    public static ActivityController<MainActivity> launch() throws Exception {
        // prepare must come before setup, which runs onCreate against this device.
        prepare(ANDROID_ID);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work that setup posted, so the activity is settled before it is returned.
        idle();
        return controller;
    }

    /** Plays the device whose ANDROID_ID is androidId: its certificate, permissions, recognizer and languages. */
    public static void prepare(String androidId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's statics outlive one test's application.
        MainActivity.deviceId = null;
        MainActivity.languageCode = null;
        DsService.running = false;
        TtsService.serviceRunning = false;
        TtsService.ttsReady = false;
        // Robolectric signs nothing: install the project's signing certificate.
        try (InputStream der = Host.class.getResourceAsStream("/signing.der")) {
            // Replaces the package's signatures, so any read of this app's signature sees the
            // project's certificate.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] {new Signature(der.readAllBytes())};
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        // Makes public-directory lookups resolve under the external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());

        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.RecognitionService";
        // Without a service for this interface the platform reports no recognizer. This entry
        // makes one appear.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);

        // The speech app answers the language-details broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates the bundle if it is absent, so the list reaches
                // the sender of the ordered broadcast.
                Bundle extras = getResultExtras(true);
                extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList(LANGUAGES)));
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), Context.RECEIVER_EXPORTED);
    }

    /** A setting as the app reads it: decrypted by its own CryptoHelper, split at its separator. */
    public static String[] setting(int resId) {
        Context app = RuntimeEnvironment.getApplication();
        // The result is split at the decrypted strCanner separator, so a setting holding a URL and
        // a key gives a two-element array.
        return CryptoHelper.decryptString(app.getString(resId))
                .split(CryptoHelper.decryptString(app.getString(R.string.strCanner)));
    }

    public static String path(String url) {
        return Uri.parse(url).getPath();
    }

    /** The click log post of this view or event, within five seconds. */
    public static String clickLog(Backend backend, String event) throws InterruptedException {
        // endpointParts[0] is the click-log URL and endpointParts[2] the form key whose value
        // names the event.
        return backend.await(path(MainActivity.endpointParts[0]), MainActivity.endpointParts[2] + "=" + event);
    }

    /** The message of the latest of the app's own dialogs. */
    public static String dialogText() {
        idle();
        // tvMassage is the id as the layouts spell it. A dialog without it gives an empty string.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMassage);
        return message == null ? "" : message.getText().toString();
    }

    /** Whether one of the app's own dialogs shows this message, within five seconds. */
    public static boolean shown(String message) throws InterruptedException {
        // Every shown dialog is checked, not only the latest, so a later dialog cannot hide the
        // one sought.
        return waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> {
            TextView view = dialog.findViewById(R.id.tvMassage);
            return view != null && view.getText().toString().equals(message);
        }));
    }

    public static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles, checks, sleeps 20 ms and advances the looper clock 20 ms, so there are
        // at most about 250 rounds before false.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            // The looper clock moves only when advanced, so delayed messages run only after this
            // call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return false;
    }
}
