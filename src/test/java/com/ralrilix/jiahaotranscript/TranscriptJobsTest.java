/*
 * Exercises MainActivity's transcript work under Robolectric. It covers launching with and without
 * saved rows, choosing a recognition language, recording through DsService and the shadow
 * SpeechRecognizer, saving through TranscriptDao, reopening, deleting, copying, sharing, leaving
 * and the home key. Tests launch on demand, so rows can be inserted before the activity reads
 * them. Recording follows a fixed order: a tap starts DsService, runRecognizer builds and starts
 * it by hand, then hear and pause feed results and timeouts to the newest recognizer.
 * backend.await checks, by path and key=value pairs, what reached the local Backend.
 */
package com.ralrilix.jiahaotranscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrilix.jiahaotranscript.backend.Backend;
import com.ralrilix.jiahaotranscript.data.TranscriptDao;
import com.ralrilix.jiahaotranscript.data.TranscriptRecord;
import com.ralrilix.jiahaotranscript.services.DsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/** The list, the languages, recording, saving, opening, deleting, copying and the home key. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptJobsTest {
    private Backend backend;
    private Application app;
    /**
     * Kept so that a test can pause, stop and destroy the activity and then launch again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by runRecognizer to the last DsService built, so that stop tests can ask its shadow
     * whether it stopped itself.
     */
    private ServiceController<DsService> service;

    @Before
    public void setUp() throws Exception {
        // There is no launch here, because tests that need saved rows insert them first and then
        // call launch themselves.
        backend = new Backend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void launch() throws Exception {
        controller = Host.launch();
        activity = controller.get();
    }

    private String editor() {
        return ((EditText) activity.findViewById(R.id.etSttList)).getText().toString();
    }

    /**
     * tvSttListFinal is expected to hold only lines closed by a pause, and to empty after ivStop,
     * while the editor holds the whole transcript.
     */
    private String finalText() {
        return ((TextView) activity.findViewById(R.id.tvSttListFinal)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** Runs the DsService that the last tap started, as the host would. */
    private void runRecognizer() {
        // Fails unless the tap started DsService. The service is then created and given
        // startCommand with flags 0 and start id 1, so its recognizer exists for hear and pause.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DsService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(DsService.class, started).create().startCommand(0, 1);
    }

    private ShadowSpeechRecognizer recognizer() {
        // Always the newest recognizer, so after ivRecord restarts the service, hear and pause
        // reach the new one.
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private void hear(String text) {
        Bundle results = new Bundle();
        // Two candidates are sent, the heard text first and x second. No expectation ever contains
        // x, so only the top result is taken.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text, "x")));
        recognizer().triggerOnResults(results);
        Host.idle();
    }

    private void pause() {
        // A speech timeout acts as a pause: it closes the current sentence with sentenceEnd and a
        // newline, and recording carries on.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        Host.idle();
    }

    /**
     * Scans every row for the record id and fails if two rows share it, so a resave must update
     * the row rather than add one. Returns null when no row matches.
     */
    private TranscriptRecord saved(int recordId) {
        TranscriptRecord found = null;
        for (TranscriptRecord record : new TranscriptDao(app).listRecords()) {
            if (record.getRecordId() == recordId) {
                assertEquals("one row a record", null, found);
                found = record;
            }
        }
        return found;
    }

    @Test
    public void launchShowsTitleHintAndSavedRows() throws Exception {
        launch();
        assertEquals("語音逐字稿 - v1.0", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vStartEx).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvVIP).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnBeVIP).getVisibility());
        // The request is awaited at the path built from the first entry of the strRps setting,
        // carrying baseKeyA=baseValueA.
        assertNotNull("ad list synced", backend.await(Host.path(Host.setting(R.string.strRps)[0]),
                MainActivity.baseKeyA + "=" + MainActivity.baseValueA));

        // Record id 7 is inserted while the first activity lives, then the activity is torn down
        // and relaunched so the list is read afresh. The row must show 7 alone and at the end of
        // its title.
        new TranscriptDao(app).insertRecord(new TranscriptRecord(0, 7, "第一句。", 1700000000000L));
        controller.pause().stop().destroy();
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.vStartEx).getVisibility());
        ListView list = activity.findViewById(R.id.lvTranscriptFileList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("7", ((TextView) row.findViewById(R.id.tvRecordId)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvTitle)).getText().toString().endsWith("( 流水號：7)"));
        assertEquals("第一句。", ((TextView) row.findViewById(R.id.tvSummary)).getText().toString());
    }

    @Test
    public void languagesAndTheirSeparators() throws Exception {
        launch();
        Spinner spinner = activity.findViewById(R.id.spSttLanguage);
        assertEquals(4, spinner.getCount());
        assertEquals("繁中 (台灣)", spinner.getItemAtPosition(2));

        // Each case is spinner position, language code, separator between heard phrases and
        // sentence end. ja-JP has an empty separator, so its phrases are joined directly.
        String[][] cases = {{"2", "zh-TW", "，", "。"}, {"3", "ja-JP", "", "."}, {"1", "en-US", ",", "."}};
        for (String[] c : cases) {
            spinner.setSelection(Integer.parseInt(c[0]));
            Host.idle();
            assertEquals(c[1], MainActivity.languageCode);
            assertEquals(c[1], c[2], MainActivity.separator);
            assertEquals(c[1], c[3], MainActivity.sentenceEnd);
        }
        // The last choice, en-US, must appear in the click log after the spinner id.
        assertNotNull("choice logged", Host.clickLog(backend, "spSttLanguage en-US"));

        // Once recording has started, a language change is refused with the strDsNeX toast, and
        // the spinner returns to position 1, en-US.
        click(R.id.ivStartTranscript);
        spinner.setSelection(2);
        Host.idle();
        assertEquals(activity.getString(R.string.strDsNeX), Host.toast());
        assertEquals("en-US", MainActivity.languageCode);
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    @Test
    public void recordPauseStopThenRecordMore() throws Exception {
        launch();
        click(R.id.ivStartTranscript);
        assertNotNull("tap logged", Host.clickLog(backend, "ivStartTranscript"));
        runRecognizer();
        assertTrue(DsService.running);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRecording).getVisibility());

        String separator = MainActivity.separator;
        String end = MainActivity.sentenceEnd;
        hear("你好");
        hear("世界");
        // Two results in one sentence are joined by separator in the editor. At the pause,
        // finalText shows them without it: 你好世界 + end + newline.
        assertEquals("你好" + separator + "世界", editor());
        pause();
        assertEquals("你好世界" + end + "\n", finalText());
        assertEquals("你好" + separator + "世界" + end + "\n", editor());
        // No separator follows the newline, and 123 then 456 gives 123456, so none goes after a
        // digit either.
        hear("123");
        hear("456");
        String text = "你好" + separator + "世界" + end + "\n123456";
        assertEquals("no separator after a line end or a digit", text, editor());
        pause();
        // The second pause closes the digit line the same way, so the text ends with end and a
        // newline.
        text += end + "\n";

        click(R.id.ivStop);
        // ivStop must make DsService stop itself. finalText is polled until it empties, and the
        // editor and saved record 1 must then match.
        assertTrue("recognizer stopped", shadowOf(service.get()).isStoppedBySelf());
        assertTrue(Host.waitFor(() -> finalText().isEmpty()));
        assertEquals(text, editor());
        TranscriptRecord first = saved(1);
        assertEquals(text, first.getText());
        // A path plus two parameter names come from the strNlA setting. The first report carries
        // letters[1]=1 and letters[2] equal to the full text length.
        String[] letters = Host.setting(R.string.strNlA);
        assertNotNull(backend.await(Host.path(letters[0]), letters[1] + "=1", letters[2] + "=" + text.length()));

        // ivRecord resumes the same record: 再見 is appended with no separator after the newline,
        // and createdAt stays the same. The second report carries letters[2]=2, the two characters
        // of 再見, so it counts only what this session added.
        click(R.id.ivRecord);
        runRecognizer();
        hear("再見");
        click(R.id.ivStop);
        assertEquals(text + "再見", saved(1).getText());
        assertEquals(first.getCreatedAt(), saved(1).getCreatedAt());
        assertNotNull(backend.await(Host.path(letters[0]), letters[1] + "=1", letters[2] + "=2"));
    }

    @Test
    public void stopBeforeASentenceEndsKeepsIt() throws Exception {
        launch();
        click(R.id.ivStartTranscript);
        runRecognizer();
        hear("你好");
        pause();
        hear("世界");
        click(R.id.ivStop);
        // Stopping mid-sentence adds no sentenceEnd: 世界 keeps just a newline, and the saved text
        // equals the editor.
        String text = "你好" + MainActivity.sentenceEnd + "\n世界\n";
        assertTrue(Host.waitFor(() -> finalText().isEmpty()));
        assertEquals(text, editor());
        assertEquals("saved as shown", text, saved(1).getText());
    }

    @Test
    public void aSentenceThatEndsItselfGetsNoSecondEnd() throws Exception {
        launch();
        click(R.id.ivStartTranscript);
        runRecognizer();
        // A result that already ends in a full-width question mark gets only the newline at the
        // pause, not sentenceEnd as well.
        hear("好嗎？");
        pause();
        assertEquals("好嗎？\n", editor());
        assertEquals("好嗎？\n", finalText());
        pause();
        assertEquals("no results, no line", "好嗎？\n", finalText());
    }

    @Test
    public void recognizerErrorsShowTheirPrompt() throws Exception {
        launch();
        click(R.id.ivStartTranscript);
        runRecognizer();
        // A network error, unlike a timeout, ends recording. The recording label hides, the dialog
        // ends with strDsNeE, and the service stops itself.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Host.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tvRecording).getVisibility());
        assertTrue(Host.dialogText().endsWith(activity.getString(R.string.strDsNeE)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        click(R.id.ivRecord);
        runRecognizer();
        // The dialog text is read without idling, so the strDsNeD prompt must appear at once.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        assertTrue(Host.dialogText().endsWith(activity.getString(R.string.strDsNeD)));
    }

    @Test
    public void refusalsBeforeRecording() throws Exception {
        launch();
        // Without RECORD_AUDIO the tap must start no service.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(R.id.ivStartTranscript);
        assertEquals(null, shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // With the permission but without notification policy access, the strMessageD alert is
        // expected and still no service starts.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        click(R.id.ivStartTranscript);
        assertEquals(activity.getString(R.string.strMessageD), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void leavingSavesAndAsksWhileRecording() throws Exception {
        launch();
        click(R.id.ivStartTranscript);
        runRecognizer();
        hear("草稿");
        // ivExit while recording asks with strMaE. btnOK saves the heard 草稿 as record 1 and shows
        // the saved list vTranscriptFile.
        click(R.id.ivExit);
        assertEquals(activity.getString(R.string.strMaE), Host.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vTranscriptFile).getVisibility());
        assertEquals("草稿", saved(1).getText());

        ListView list = activity.findViewById(R.id.lvTranscriptFileList);
        // After opening the row and editing it, the first BACK returns true and stays on the saved
        // list. The second BACK toasts strDsNeQ and finishes the activity.
        list.getAdapter().getView(0, null, list).findViewById(R.id.vTranscriptItem).performClick();
        Host.idle();
        ((EditText) activity.findViewById(R.id.etSttList)).setText("草稿改");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vTranscriptFile).getVisibility());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.toast().startsWith(activity.getString(R.string.strDsNeQ)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openAndDeleteASavedTranscript() throws Exception {
        // Record id 3 is inserted before launch, so the list has one row. Clicking it loads its
        // text into an editor that stays editable.
        new TranscriptDao(RuntimeEnvironment.getApplication()).insertRecord(new TranscriptRecord(0, 3, "會議紀錄", 1700000000000L));
        launch();
        ListView list = activity.findViewById(R.id.lvTranscriptFileList);
        View item = list.getAdapter().getView(0, null, list).findViewById(R.id.vTranscriptItem);
        item.performClick();
        Host.idle();
        assertEquals("會議紀錄", editor());
        assertTrue("a free user may edit", activity.findViewById(R.id.etSttList).isFocusableInTouchMode());

        // A long click asks before deleting and names record id 3. After btnOK no row with id 3
        // remains, and the start hint returns with the list empty.
        item.performLongClick();
        assertTrue(Host.dialogText().contains("3"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Host.idle();
        assertEquals(0, new TranscriptDao(app).countRecords(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vStartEx).getVisibility());
    }

    @Test
    public void copyAndShare() throws Exception {
        launch();
        // Copying an empty editor only toasts strMaC. With text, copying fills the clipboard and
        // asks with strMaA, and btnOK starts a chooser around ACTION_SEND carrying the text.
        click(R.id.ivCopy);
        assertEquals(activity.getString(R.string.strMaC), Host.toast());

        ((EditText) activity.findViewById(R.id.etSttList)).setText("要分享的字");
        click(R.id.ivCopy);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("要分享的字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.strMaA), Host.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("要分享的字", send.getStringExtra(Intent.EXTRA_TEXT));

        // While recording, copying is refused with strMaB.
        click(R.id.ivStartTranscript);
        click(R.id.ivCopy);
        assertEquals(activity.getString(R.string.strMaB), Host.toast());
    }

    @Test
    public void homeKeyWhileRecordingNotifiesAndSaves() throws Exception {
        launch();
        click(R.id.ivStartTranscript);
        runRecognizer();
        hear("回家");
        // The system marks a home press by broadcasting ACTION_CLOSE_SYSTEM_DIALOGS with reason
        // homekey, so the test sends that broadcast itself.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Host.idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // android.text is the key of Notification.EXTRA_TEXT. A notification starting with
        // strDsNeG is expected, and the heard text must be saved.
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                n.extras.getString("android.text", "").startsWith(activity.getString(R.string.strDsNeG))));
        assertEquals("回家", saved(1).getText());
        assertFalse(activity.findViewById(R.id.tvRecording).getVisibility() == View.VISIBLE);
    }
}
