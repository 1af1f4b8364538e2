/*
 * Robolectric tests of the storage and helper classes, without any backend. They cover transcript
 * rows grouped by record id and the single user_Info row. They also cover the key parts
 * CryptoHelper takes from the signing certificate, and how ScreenEventManager maps
 * close-system-dialog reasons to listener calls.
 */
package com.ralrilix.jiahaotranscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ralrilix.jiahaotranscript.data.CertificateHelper;
import com.ralrilix.jiahaotranscript.data.CryptoHelper;
import com.ralrilix.jiahaotranscript.data.ScreenEventManager;
import com.ralrilix.jiahaotranscript.data.TranscriptDao;
import com.ralrilix.jiahaotranscript.data.TranscriptRecord;
import com.ralrilix.jiahaotranscript.data.UserInfo;
import com.ralrilix.jiahaotranscript.data.UserInfoDao;
import com.ralrilix.jiahaotranscript.listener.ScreenEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** The parts the jobs rest on: the tables, the key derivation and the home-key reasons. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new char array holds zero chars, which are all replaced, so repeat('a', 3) gives aaa.
     */
    private static String repeat(char c, int count) {
        return new String(new char[count]).replace('\0', c);
    }

    @Test
    public void transcriptRowsOfOneRecord() {
        TranscriptDao dao = new TranscriptDao(app);
        assertEquals(0, dao.getMaxRecordId());
        for (char c : new char[] {'a', 'b', 'c'}) {
            // Three rows share record 5, each 60 characters long, 180 in total.
            dao.insertRecord(new TranscriptRecord(0, 5, repeat(c, 60), 1700000000000L));
        }
        TranscriptRecord other = dao.insertRecord(new TranscriptRecord(0, 6, "另一份", 1700000001000L));
        assertEquals(6, dao.getMaxRecordId());
        assertEquals(3, dao.countRecords(5));
        // 60 plus 60 is 120, which has reached 100, so the third row's text is left out.
        assertEquals("the summary stops once it reaches 100", repeat('a', 60) + repeat('b', 60), dao.getTranscriptText(5));
        // The newest record, 6, is listed first.
        assertEquals(6, dao.listRecords().get(0).getRecordId());

        // The update reuses the row's pid and create time, so only its text changes.
        assertTrue(dao.updateRecord(new TranscriptRecord(dao.getPid(6), 6, "改過", dao.getCreateTime(6))));
        assertEquals("改過", dao.getFirstText(6));
        assertEquals(other.getRowId(), dao.getPid(6));
        assertEquals(1700000001000L, dao.getCreateTime(6));
        // Record 5's first text is that of its first inserted row, the a's.
        assertEquals(repeat('a', 60), dao.getFirstText(5));

        assertTrue(dao.deleteRecord(5));
        assertEquals(0, dao.countRecords(5));
        // A second delete finds no rows and reports false.
        assertFalse(dao.deleteRecord(5));
    }

    @Test
    public void userRowUpdatedOnPidOne() {
        UserInfoDao dao = new UserInfoDao(app);
        // Before any insert there is no pid-1 row: the update reports false and getTagA falls back
        // to an empty string.
        assertFalse(dao.updateTagA("no"));
        assertEquals("", dao.getTagA());
        // pid 1 is the row updateTagA targets.
        dao.insertUserInfo(new UserInfo(1L, "1", "device", "no", "", "", "", "", "", "", "", "", "", 1L));
        assertEquals(1, dao.countUsers());
        assertTrue(dao.updateTagA("yes"));
        assertEquals("yes", dao.getTagA());
    }

    @Test
    public void keyPartsComeFromTheSigningCertificate() throws Exception {
        // CryptoHelper reads the certificate that prepare installed.
        Host.prepare(Host.ANDROID_ID);
        new CryptoHelper(app);
        StringBuilder hex = new StringBuilder();
        try (InputStream der = getClass().getResourceAsStream("/signing.der")) {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(der.readAllBytes())) {
                hex.append(String.format("%02X", b));
            }
        }
        // keyPartA is characters 5 to 20 of the upper-case hex SHA-1 of the certificate, and
        // keyPartB is characters 0 to 31.
        assertEquals(hex.substring(5, 21), CertificateHelper.keyPartA);
        assertEquals(hex.substring(0, 32), CertificateHelper.keyPartB);
        // Text that is not encrypted comes back unchanged.
        assertEquals("not a setting", CryptoHelper.decryptString("not a setting"));
        assertEquals("UTF-8", CryptoHelper.cipherCode);
    }

    @Test
    public void homeKeyAndRecentAppsReasons() {
        List<String> heard = new ArrayList<>();
        ScreenEventManager manager = new ScreenEventManager(app);
        manager.setListener(new ScreenEventListener() {
            @Override
            public void onHomeKey() {
                heard.add("home");
            }

            @Override
            public void onRecentApps() {
                heard.add("recent");
            }
        });
        manager.register();
        // voiceinteraction and a missing reason call neither method. Only homekey and recentapps
        // map to calls, in that order.
        for (String reason : new String[] {"homekey", "recentapps", "voiceinteraction", null}) {
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        }
        Host.idle();
        assertEquals(List.of("home", "recent"), heard);
        manager.unregister();
    }
}
