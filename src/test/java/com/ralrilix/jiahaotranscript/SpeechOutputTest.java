/*
 * Drives MainActivity's read-aloud popup under Robolectric. Each test types into etSttList and
 * taps ivSpeak. It then runs the TtsService that the tap started by hand and picks a popup item by
 * its menu id. Finally it checks what the shadow TextToSpeech engine spoke or wrote, or which
 * toast, dialog or intent appeared. The helpers must run in order: tapSpeak, or a plain ivSpeak
 * click once TtsService.tts exists, comes before choose, because choose reads the latest popup
 * window that the tap opened.
 */
package com.ralrilix.jiahaotranscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralrilix.jiahaotranscript.backend.Backend;
import com.ralrilix.jiahaotranscript.services.TtsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Reading aloud, exporting WAV, the downloads folder and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SpeechOutputTest {
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own instance while the
     * activity runs.
     */
    private Backend backend;
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        app = RuntimeEnvironment.getApplication();
        // Host.launch() returns an activity controller, and get() takes its MainActivity.
        activity = Host.launch().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Sets the editor directly, because the spoken and exported text in these tests is whatever
     * was put here.
     */
    private void write(String text) {
        ((EditText) activity.findViewById(R.id.etSttList)).setText(text);
    }

    /** Taps ivSpeak and runs the TtsService it starts; the engine comes up when ready is true. */
    private ShadowTextToSpeech tapSpeak(boolean ready) {
        // Robolectric records a started service but does not run it, so the next lines build
        // TtsService from the recorded intent and deliver startCommand with flags 0 and start id 1
        // themselves.
        activity.findViewById(R.id.ivSpeak).performClick();
        Host.idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TtsService.class, started).create().startCommand(0, 1);
        // The service must have set the static TtsService.tts by now, or there is no engine to
        // shadow.
        ShadowTextToSpeech engine = shadowOf(TtsService.tts);
        // Without SUCCESS the engine never reports that it is ready, which
        // engineNotReadyAndVoiceMissingAsk relies on to reach the not-ready prompts.
        if (ready) {
            engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        return engine;
    }

    private ListView popupList() {
        Host.idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        android.view.View view = popup.getContentView();
        // Walks down first children from the content view, so the list must sit on that
        // first-child chain; a view that is neither a ListView nor a ViewGroup ends the walk with
        // a ClassCastException.
        while (!(view instanceof ListView)) {
            view = ((android.view.ViewGroup) view).getChildAt(0);
        }
        return (ListView) view;
    }

    /**
     * Matches rows by menu item id rather than by position, and clicks with the adapter's own row
     * id. An id that no row carries fails the test with "no item" and the id.
     */
    private void choose(int itemId) {
        ListView list = popupList();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, adapter.getItemId(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    @Test
    public void readAloudReplacesPunctuation() throws Exception {
        // The full-width comma and full stop are both expected to become
        // TtsService.punctuationReplacement, so the spoken text is 你好 + pause + 世界 + pause.
        write("你好，世界。");
        ShadowTextToSpeech engine = tapSpeak(true);
        choose(R.id.action_speak);
        String pause = TtsService.punctuationReplacement;
        assertEquals("你好" + pause + "世界" + pause, engine.getLastSpokenText());

        // The engine already exists from the first tap, so only the click is repeated. With an
        // empty editor the action is expected to toast instead of speaking.
        write("");
        activity.findViewById(R.id.ivSpeak).performClick();
        choose(R.id.action_speak);
        assertEquals("逐字稿沒有內容！", Host.toast());
    }

    @Test
    public void longTextIsSpokenWholeInParts() throws Exception {
        // Appends the digits 0 to 9 over and over until the text reaches 2 * limit + 500
        // characters. With the platform's limit of 4000 that is 8500 characters, too long for two
        // chunks.
        int limit = TextToSpeech.getMaxSpeechInputLength();
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 2 * limit + 500; i++) {
            text.append(i % 10);
        }
        write(text.toString());
        ShadowTextToSpeech engine = tapSpeak(true);
        choose(R.id.action_speak);
        List<String> parts = engine.getSpokenTextList();
        // Three parts, joined back into exactly the input, show that splitting drops and adds
        // nothing. A first part strictly shorter than the limit shows the cut is not made at
        // exactly limit characters.
        assertEquals(3, parts.size());
        assertEquals(text.toString(), String.join("", parts));
        assertTrue(parts.get(0).length() < limit);
    }

    @Test
    public void engineNotReadyAndVoiceMissingAsk() throws Exception {
        write("你好");
        // The engine is left without SUCCESS, and both prompts are expected, found by their string
        // resources.
        tapSpeak(false);
        choose(R.id.action_speak);
        assertTrue(Host.shown(activity.getString(R.string.strDsNeZ)));
        assertTrue("voice not installed", Host.shown(activity.getString(R.string.strMaO)));
    }

    @Test
    public void exportWavToDownloadsThenPlayOrShare() throws Exception {
        write("匯出的文字");
        ShadowTextToSpeech engine = tapSpeak(true);
        choose(R.id.action_export_wav);
        // The dialog is polled with Host.waitFor rather than read once, and only its strMaJ prefix
        // is compared.
        assertTrue(Host.waitFor(() -> Host.dialogText().startsWith(activity.getString(R.string.strMaJ))));
        File wav = engine.getLastSynthesizeToFile();
        // The file must land directly in the public Downloads directory, named with fourteen
        // digits and .wav. It must hold the source text, read back as UTF-8 and trimmed, and one
        // completed download must be registered.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), wav.getParentFile());
        assertTrue(wav.getName().matches("\\d{14}\\.wav"));
        assertEquals("匯出的文字", new String(Files.readAllBytes(wav.toPath()), "UTF-8").trim());
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getCompletedDownloadsCount());

        // btnCancel on the finished dialog is expected to share. The started activity's inner
        // EXTRA_INTENT is ACTION_SEND with a content URI under the app's downloads path that names
        // the same file.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.ralrilix.jiahaotranscript/downloads/" + wav.getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Builds exactly getMaxSpeechInputLength() copies of 字 by replacing the NULs of a fresh
        // char array. Export is expected to refuse even at that length, with a dialog starting
        // with strMaL.
        write(new String(new char[TextToSpeech.getMaxSpeechInputLength()]).replace('\0', '字'));
        activity.findViewById(R.id.ivSpeak).performClick();
        choose(R.id.action_export_wav);
        assertTrue(Host.dialogText().startsWith(activity.getString(R.string.strMaL)));
    }

    @Test
    public void openDownloadsFolder() throws Exception {
        // Only the popup matters here, so the editor is left empty. The chooser must wrap
        // ACTION_VIEW_DOWNLOADS.
        tapSpeak(true);
        choose(R.id.action_open_folder);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, view.getAction());
    }

    @Test
    public void mainMenuPopup() throws Exception {
        // ivMenu opens its own popup, found by the same helper. It must hold exactly two items,
        // manual then about, in that order.
        activity.findViewById(R.id.ivMenu).performClick();
        ListAdapter items = popupList().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals(R.id.action_manual, ((MenuItem) items.getItem(0)).getItemId());
        assertEquals(R.id.action_about, ((MenuItem) items.getItem(1)).getItemId());
    }
}
