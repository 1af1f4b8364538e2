/*
 * Runs as a foreground service that keeps a SpeechRecognizer listening in a loop. onStartCommand
 * registers a stop receiver and creates the recognizer once, listen starts a session, and every
 * result or pause starts the next one. Each recognized phrase is broadcast at once under
 * textExtraKey and collected in sentence. A speech timeout or a no-match closes the sentence and
 * broadcasts it under finalExtraKey. Other errors broadcast an error value and stop the service,
 * as the stop broadcast does, and onDestroy clears running and releases the recognizer and
 * receiver.
 */
package com.ralrilix.jiahaotranscript.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ralrilix.jiahaotranscript.MainActivity;
import com.ralrilix.jiahaotranscript.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens through the device's speech recognizer until MainActivity broadcasts the stop, and sends
 * what it hears back by broadcast. The actions and extra keys are MainActivity's statics, which
 * loadConfig has decrypted before the service can be started.
 */
public class DsService extends Service implements RecognitionListener {
    /**
     * Static, so any code can read whether a session is live. It is set true on start and false
     * only in onDestroy.
     */
    public static boolean running = false;
    private SpeechRecognizer recognizer;
    private BroadcastReceiver stopReceiver;
    // the results since the last sentence end
    private final StringBuilder sentence = new StringBuilder();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the start-foreground action starts work. Any other action leaves the service idle
        // but still returns START_NOT_STICKY.
        if ("com.marothiatechs.foregroundservice.action.startforeground".equals(intent.getAction())) {
            startForegroundNotification();
            running = true;
            // These guards keep a repeated start from registering a second receiver or creating a
            // second recognizer. A repeated start only calls listen again.
            if (stopReceiver == null) {
                stopReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent stopIntent) {
                        // The key that carries results also carries the stop, so only the exact
                        // stopPayload text stops the service. Any other text on stopAction is
                        // ignored.
                        if (MainActivity.stopPayload.equals(stopIntent.getStringExtra(MainActivity.textExtraKey))) {
                            stopRecognition();
                        }
                    }
                };
                registerReceiver(stopReceiver, new IntentFilter(MainActivity.stopAction));
            }
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this);
                recognizer.setRecognitionListener(this);
            }
            listen();
        }
        return START_NOT_STICKY;
    }

    private void startForegroundNotification() {
        String channelId = getString(R.string.strDsNeA);
        // Notification channels exist only from Android 8.0. On older versions the notification is
        // built without one and the channel id goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.strDsNeB),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.strDsNeB))
                .setSmallIcon(R.drawable.notification_icon_60_x_60)
                .build();
        // Id 102 names this notification. stopForeground(true) in stopRecognition removes it
        // again.
        startForeground(102, notification);
    }

    private void listen() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // A null or empty languageCode falls back to the device locale's tag, for example en-US.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, TextUtils.isEmpty(MainActivity.languageCode)
                ? Locale.getDefault().toLanguageTag() : MainActivity.languageCode);
        recognizer.startListening(intent);
    }

    private void send(String extraKey, String value) {
        Intent intent = new Intent(MainActivity.broadcastAction);
        intent.putExtra(extraKey, value);
        sendBroadcast(intent);
    }

    /**
     * The recognizer is nulled so that onDestroy does not destroy it a second time. stopSelf leads
     * to onDestroy, which unregisters the receiver.
     */
    private void stopRecognition() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        if (recognizer != null) {
            recognizer.destroy();
        }
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null && !matches.isEmpty()) {
            // Only the top match is kept. Matches are appended with no separator, so results
            // "hello" and "world" become "helloworld" in the final sentence.
            sentence.append(matches.get(0));
            send(MainActivity.textExtraKey, matches.get(0));
        }
        // A session ends after its result, so listening is restarted to keep transcribing.
        listen();
    }

    @Override
    public void onError(int error) {
        // A pause ends the sentence, and listening goes on until the stop broadcast.
        if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH) {
            if (sentence.length() > 0) {
                send(MainActivity.finalExtraKey, sentence.toString());
                sentence.setLength(0);
            }
            listen();
            return;
        }
        // Network and network-timeout errors are sent as actionValueA. Every other error is sent
        // as its numeric code in text form.
        boolean network = error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT;
        send(MainActivity.actionExtraKey, network ? MainActivity.actionValueA : String.valueOf(error));
        // Any other error ends the whole service, and the sentence in progress is never sent under
        // finalExtraKey.
        stopRecognition();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
