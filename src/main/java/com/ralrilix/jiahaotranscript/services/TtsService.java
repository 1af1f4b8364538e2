/*
 * Runs text-to-speech as an Android service whose state sits in public static fields, so the
 * static speak needs onCreate to have built the TextToSpeech instance, and long texts continue
 * only after onInit has attached the progress listener. speak replaces punctuation, picks a locale
 * from MainActivity.languageCode and, for text over the engine's input limit, plays the first part
 * and stores the text and an offset. onDone then plays each following part and resets that state.
 * onStartCommand enters or leaves foreground mode by intent action, and onDestroy releases the
 * engine and the receiver.
 */
package com.ralrilix.jiahaotranscript.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ralrilix.jiahaotranscript.MainActivity;
import com.ralrilix.jiahaotranscript.R;
import com.ralrilix.jiahaotranscript.data.CryptoHelper;

import java.util.Locale;

public class TtsService extends Service implements TextToSpeech.OnInitListener {
    private IntentFilter queueFilter;
    private BroadcastReceiver queueCompleteReceiver;
    /**
     * Chunking state shared by speak and the listener's onDone: chunkOffset is the index in
     * pendingText where the next part starts, and chunking says whether parts remain; speak,
     * onDone and both onError handlers reset all three.
     */
    public static int chunkOffset = 0;
    public static String pendingText = "";
    public static boolean ttsReady = false;
    public static boolean speechIdle = false;
    public static boolean chunking = false;
    public static boolean serviceRunning = false;
    /**
     * Action and extra key for error broadcasts, both set in onCreate, so broadcastErrorStatus
     * depends on onCreate having run.
     */
    public static String statusAction;
    public static String statusExtraKey;
    private String channelId;
    private CryptoHelper cryptoHelper;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;
    public static TextToSpeech tts;
    public static String punctuationReplacement;
    private String notificationTitle;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationTitle = this.getString(R.string.strTsNeB);
        channelId = this.getString(R.string.strTsNeA);
        serviceRunning = true;
        queueFilter = new IntentFilter(TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
        queueCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED)) {
                    // nothing is done when the speech queue finishes
                }
            }
        };
        registerReceiver(queueCompleteReceiver, queueFilter);
        // The third argument names the engine package; initialization finishes asynchronously and
        // reports to onInit, which is why the progress listener is attached there and not here.
        tts = new TextToSpeech(this, this, getString(R.string.GoogleTts));
        cryptoHelper = new CryptoHelper(this);
        punctuationReplacement = CryptoHelper.decryptString(getString(R.string.strDsAS));
        CryptoHelper.decryptString(this.getString(R.string.strDsAI));
        CryptoHelper.decryptString(this.getString(R.string.strDsAJ));
        CryptoHelper.decryptString(this.getString(R.string.strDsAK));
        CryptoHelper.decryptString(this.getString(R.string.strDsAL));
        CryptoHelper.decryptString(this.getString(R.string.strDsAM));
        CryptoHelper.decryptString(this.getString(R.string.strDsAN));
        CryptoHelper.decryptString(this.getString(R.string.strDsAO));
        CryptoHelper.decryptString(this.getString(R.string.strDsAP));
        CryptoHelper.decryptString(this.getString(R.string.strDsAQ));
        CryptoHelper.decryptString(this.getString(R.string.strDsAR));
        CryptoHelper.decryptString(this.getString(R.string.strDsAS));
        statusAction = CryptoHelper.decryptString(this.getString(R.string.strDsD));
        statusExtraKey = CryptoHelper.decryptString(this.getString(R.string.strDsAT));
    }

    private int notificationIconResId() {
        int notificationIconResId;
        if (android.os.Build.VERSION.SDK_INT > 20) {
            notificationIconResId = R.drawable.notification_icon_60_x_60;
        }
        else {
            notificationIconResId = R.drawable.notification_icon_60_x_60;
        }
        return notificationIconResId;
    }

    private void startForegroundNotification() {
        Notification.Builder notificationBuilder;
        // Checks MainActivity.sdkVersion rather than Build.VERSION.SDK_INT, so that field must
        // already hold the device's API level; NotificationChannel and the two-argument
        // Notification.Builder exist only from API 26.
        if (MainActivity.sdkVersion >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, this.getString(R.string.ts_channel_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new Notification.Builder(this, channelId)
                    .setContentTitle(notificationTitle)
                    .setContentText("")
                    .setSmallIcon(notificationIconResId())
                    .setChannelId(channelId)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
        }
        else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setContentTitle(notificationTitle);
            builder.setTicker(notificationTitle);
            builder.setContentText("");
            // 2 is NotificationCompat.PRIORITY_MAX, the priority setting older devices use in
            // place of channel importance.
            builder.setPriority(2);
            builder.setSmallIcon(notificationIconResId());
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // This branch starts foreground mode itself and returns, so the build and
            // startForeground after the if run only on the API 26 path; both paths use
            // notification id 101.
            startForeground(101, notification);
            return;
        }
        Notification notification = notificationBuilder.build();
        startForeground(101, notification);
    }

    public static void startProgressPolling() {
        // new Handler() binds to the calling thread's Looper, so the caller must be on a thread
        // that has one, such as the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tts.isSpeaking() == false) {
                    speechIdle = true;
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    public int onStartCommand (Intent intent, int i, int j) {
        // Compares the action with two fixed strings: one enters foreground mode, the other leaves
        // it and stops the service, and any other action does nothing.
        if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.startforeground")) {
            startForegroundNotification();
        } else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.stopforeground")) {
            stopForeground(true);
            stopSelf();
        }
        // START_REDELIVER_INTENT makes the system, after killing the service, recreate it and
        // deliver the last intent again, so a start action re-enters foreground mode.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        ttsReady = false;
        abandonAudioFocus();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Must match the registerReceiver in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(queueCompleteReceiver);
        super.onDestroy();
    }

    private void broadcastErrorStatus() {
        Intent intent = new Intent(statusAction);
        intent.putExtra(statusExtraKey, this.getString(R.string.strMaN));
        this.sendBroadcast(intent);
    }

    public void abandonAudioFocus() {
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
            am.abandonAudioFocus(audioFocusListener);
    }

    private UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String s) {
        }

        @Override
        public void onDone(String s) {
            // continue with the next part of a text longer than the engine's input limit
            if (chunking) {
                // Example with a limit of 4000 and a 9000-character text: speak() plays indices
                // 0-3998 and sets the offset to 3999. The next onDone plays 3999-7998 and sets the
                // offset to 7999. 9000 is below 11999, so the following onDone plays 7999-8999 and
                // resets.
                if (pendingText.length() >= chunkOffset + TextToSpeech.getMaxSpeechInputLength()) {
                    // Plays exactly one limit's worth from chunkOffset, advances the offset and
                    // returns without resetting, so the next onDone continues from there.
                    tts.speak(pendingText.substring(chunkOffset, chunkOffset + TextToSpeech.getMaxSpeechInputLength()), TextToSpeech.QUEUE_FLUSH, null, "TsSpeakId");
                    chunkOffset += TextToSpeech.getMaxSpeechInputLength();
                    return;
                }
                else if (pendingText.length() > chunkOffset) {
                    // With a limit of 4000 and a 4001-character text, speak plays 0-3998 and sets
                    // the offset to 3999; here 4001 is below 7999 but above 3999, so indices
                    // 3999-4000 play and the state below is reset at once.
                    tts.speak(pendingText.substring(chunkOffset, pendingText.length()), TextToSpeech.QUEUE_FLUSH, null, "TsSpeakId");
                }
            }
            // Runs after the last part is queued and again when that part finishes, by which time
            // chunking is already false, so the second reset changes nothing.
            pendingText = "";
            chunkOffset = 0;
            chunking = false;
        }

        @Override
        public void onError(String s) {
            chunkOffset = 0;
            pendingText = "";
            chunking = false;
            broadcastErrorStatus();
        }

        // The platform calls this overload with an error code on newer versions; it performs the
        // same reset and broadcast as the one-argument handler.
        @Override
        public void onError(String utteranceId, int errorCode) {
            chunkOffset = 0;
            pendingText = "";
            chunking = false;
            broadcastErrorStatus();
        }
    };

    public static void speak(String speechText) {
        // \p{P} matches every Unicode punctuation character, so in "Hi, you." both the comma and
        // the period are replaced; replaceAll reads a dollar sign or backslash in
        // punctuationReplacement as a group reference or an escape.
        speechText = speechText.replaceAll("\\p{P}", punctuationReplacement);
         // The locale and rate calls run outside the try, so speak needs tts from onCreate before
         // it is called; an empty or null languageCode falls back to the device locale.
         if (TextUtils.isEmpty(MainActivity.languageCode)) {
             tts.setLanguage(Locale.getDefault());
         } else {
             // Any code containing tw in any letter case, such as zh-TW, selects Traditional
             // Chinese; others, like zh-CN, go through forLanguageTag.
             if (MainActivity.languageCode.toLowerCase().contains("tw")) {
                 tts.setLanguage(Locale.TRADITIONAL_CHINESE);
             } else {
                 tts.setLanguage(Locale.forLanguageTag(MainActivity.languageCode));
             }
         }
        tts.setSpeechRate(1.0f);
        // State is reset on every call, so a new text abandons any parts still pending from an
        // earlier one, just as QUEUE_FLUSH drops what the engine had queued.
        chunkOffset = 0;
        pendingText = "";
        chunking = false;
        // texts over the engine's input limit are spoken in parts, the rest is kept for onDone
        if (speechText.length() > TextToSpeech.getMaxSpeechInputLength()) {
            chunking = true;
            // The first part holds max-1 characters, indices 0 to max-2, so the offset starts at
            // max-1; a text exactly at the limit length is not chunked.
            chunkOffset = TextToSpeech.getMaxSpeechInputLength() - 1;
            pendingText = speechText;
        }
        try {
            if (chunking) {
                tts.speak(speechText.substring(0, TextToSpeech.getMaxSpeechInputLength() - 1), TextToSpeech.QUEUE_FLUSH, null, "TsSpeakId");
            }
            else {
                tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, "TsSpeakId");
            }
        }
        catch (Exception error) {

        }
        startProgressPolling();
    }

    @Override
    public void onInit(int initStatus) {
        // The progress listener is attached only on success, so both the onDone continuation of
        // long texts and the error broadcasts depend on a successful init.
        if (initStatus == TextToSpeech.SUCCESS) {
            ttsReady = true;
            tts.setOnUtteranceProgressListener(progressListener);
        } else {
            ttsReady = false;
        }
    }

}
