/*
 * Robolectric tests that run MainActivity and the data classes against a local Backend and check
 * both the screen and the form posts the Backend received. A test can override answer or handle on
 * the Backend to shape its replies. launch prepares the device through Host. lookupAnswering and
 * licenceRow build licence lookups, and checkLicence drives the licence path through an activity
 * restart. tearDown stops each test's backend, so every test assigns the backend field before
 * anything can fail.
 */
package com.ralrilix.jiahaotranscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrilix.jiahaotranscript.backend.Backend;
import com.sun.net.httpserver.HttpExchange;
import com.ralrilix.jiahaotranscript.data.LicenseChecker;
import com.ralrilix.jiahaotranscript.data.TranscriptLoader;
import com.ralrilix.jiahaotranscript.data.UserInfoDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Everything that talks to the backend: adding a user, the licence rules, the purchase, more apps, the ads and the click log. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * A file URL to an image among the project's resources, served as the ad image in the answers
     * below.
     */
    private static final String AD_IMAGE = "file:" + new File("src/main/res/drawable-xhdpi/ic_close.png").getAbsolutePath();
    private static final String AD_LINK = "https://ads.example.com/offer";
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The backend is stored before launching, so tearDown can stop it even if launch throws.
     * Host.launch prepares the device and runs setup.
     */
    private void launch(Backend backend) throws Exception {
        this.backend = backend;
        controller = Host.launch();
        activity = controller.get();
    }

    /** The licence row that a backend holding one would answer for this device. */
    private static String licenceRow(String value) {
        // For example, with value 2030-01-01 the answer is a one-element JSON array whose object
        // maps jsonKeyName to that date and deviceIdKey to this device's id.
        return "[{\"" + MainActivity.jsonKeyName + "\":\"" + value + "\",\""
                + MainActivity.deviceIdKey + "\":\"" + MainActivity.deviceId + "\"}]";
    }

    /** A backend that answers the licence lookup with answer, and everything else as the stand-in. */
    private static Backend lookupAnswering(String... answer) throws Exception {
        // answer is read at request time, so a test may fill answer[0] after launch and before the
        // lookup, as the tests below do.
        return new Backend() {
            @Override
            protected String answer(String path) {
                // Only the path is matched, so the host and query of serverUrl do not matter.
                return path.equals(Host.path(MainActivity.serverUrl)) ? answer[0] : super.answer(path);
            }
        };
    }

    /** Starts the licence check as onStart does for a user who is not free. */
    private String checkLicence() throws InterruptedException {
        // Clearing isFreeUser before the restart makes onStart take the licence path. The outcome
        // shows as tvVIP's text.
        MainActivity.isFreeUser = false;
        // pause, stop and restart replay the lifecycle up to onStart without rebuilding the
        // activity.
        controller.pause().stop().restart();
        TextView vip = activity.findViewById(R.id.tvVIP);
        // The text appears only when the background check ends. waitFor gives up after five
        // seconds, and the text is then read as it is.
        Host.waitFor(() -> vip.getText().length() > 0);
        return vip.getText().toString();
    }

    @Test
    public void addUserOnAdminDevice() throws Exception {
        launch(new Backend());
        // On the ordinary test device the add-user button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ivAddUser).getVisibility());
        // Preparing with adminIdA and clearing the cached deviceId make a freshly built activity
        // show the button.
        Host.prepare(MainActivity.adminIdA);
        MainActivity.deviceId = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivAddUser).getVisibility());

        activity.findViewById(R.id.ivAddUser).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDevicesId)).setText("");
        dialog.findViewById(R.id.btnOK).performClick();
        // An empty serial is refused before the note is checked.
        assertEquals("請輸入序號", Host.toast());

        ((EditText) dialog.findViewById(R.id.etDevicesId)).setText("SN-0042");
        ((EditText) dialog.findViewById(R.id.etNote)).setText("");
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals("請輸入備註", Host.toast());

        ((EditText) dialog.findViewById(R.id.etNote)).setText("門市");
        dialog.findViewById(R.id.btnOK).performClick();
        // The OK click posts the serial to serverUrl and the note to registerUrl once both fields
        // are filled.
        assertNotNull(backend.await(Host.path(MainActivity.serverUrl), MainActivity.deviceIdKey + "=SN-0042"));
        assertNotNull(backend.await(Host.path(MainActivity.registerUrl), MainActivity.noteKey + "=門市"));
        // The success toast comes only after the background posts finish, so it is polled.
        assertTrue(Host.waitFor(() -> "寫入成功".equals(Host.toast())));
    }

    @Test
    public void licenceCheckEndsRefused() throws Exception {
        launch(new Backend());
        assertEquals(activity.getString(R.string.strTsNeC), checkLicence());
        // With the default Backend the check posts to checkUrl, submitUrl and serverUrl, and then
        // ends refused.
        assertNotNull(backend.await(Host.path(MainActivity.checkUrl), MainActivity.deviceIdKey + "=" + MainActivity.deviceId));
        assertNotNull(backend.await(Host.path(MainActivity.submitUrl), MainActivity.submitKeyA + "=" + MainActivity.defaultRegisterValue));
        assertNotNull(backend.await(Host.path(MainActivity.serverUrl)));
        // The refusal is also stored as tag_a "no".
        assertEquals("no", new UserInfoDao(app).getTagA());
        assertFalse(MainActivity.isFreeUser);

        // Called directly, LicenseChecker refuses against this backend too. Its static named
        // deviceId holds the date.
        LicenseChecker.licenseKey = MainActivity.deviceId;
        LicenseChecker.deviceId = "2030-01-01";
        assertFalse(new LicenseChecker(app).verify());
    }

    @Test
    public void expiredLicenceIsRefused() throws Exception {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -3);
        String[] answer = new String[1];
        launch(lookupAnswering(answer));
        // A date three days back, formatted with the app's pattern, gives a row that exists but
        // has expired.
        answer[0] = licenceRow(new SimpleDateFormat(MainActivity.dateFormatPattern).format(past.getTime()));
        assertEquals(activity.getString(R.string.strTsNeC), checkLicence());
        assertFalse(MainActivity.isFreeUser);
    }

    @Test
    public void freeCodeThatTheServerDoesNotGrantIsRefused() throws Exception {
        String[] answer = new String[1];
        launch(lookupAnswering(answer));
        // The 6 between the free prefix and suffix matches the six-month expiry the app then posts
        // to the grant endpoint.
        answer[0] = licenceRow(MainActivity.freeIdPrefix + "6" + MainActivity.freeIdSuffix);
        assertEquals(activity.getString(R.string.strTsNeC), checkLicence());

        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, 6);
        // The LicenseChecker setting: its URL and the form key for the expiry date.
        String[] grant = Host.setting(R.string.strLcA);
        // The grant request is posted, but the default answer does not contain the device, so the
        // check still ends refused.
        assertNotNull(backend.await(Host.path(grant[0]), MainActivity.deviceIdKey + "=" + MainActivity.deviceId,
                grant[1] + "=" + new SimpleDateFormat(MainActivity.dateFormatPattern).format(expiry.getTime())));
        assertFalse(MainActivity.isFreeUser);
    }

    @Test
    public void purchaseEndsUnpaid() throws Exception {
        launch(new Backend());
        activity.findViewById(R.id.btnBeVIP).performClick();
        // Runs the posted work so the click log and any dialog have appeared.
        Host.idle();
        assertNotNull(Host.clickLog(backend, "btnBeVIP"));
        // With no product offered, no dialog opens and tvVIP stays empty.
        assertNull("no product offered", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", ((TextView) activity.findViewById(R.id.tvVIP)).getText().toString());
    }

    @Test
    public void moreAppsOpensTheStoreAndLogsTheClick() throws Exception {
        launch(new Backend());
        activity.findViewById(R.id.btnMoreApp).performClick();
        // The click must start a VIEW intent on the store page and log btnMoreApp.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Example%20Apps", store.getDataString());
        assertNotNull(Host.clickLog(backend, "btnMoreApp"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void adDialogForANonVipUser() throws Exception {
        launch(new Backend() {
            @Override
            protected String answer(String path) {
                // The ad list answer maps pid to the image URL and the strRpsB key to the link.
                return path.equals(Host.path(Host.setting(R.string.strRps)[0])) ? "[{\"pid\":\"" + AD_IMAGE + "\",\""
                        + Host.setting(R.string.strRpsB)[0] + "\":\"" + AD_LINK + "\"}]" : super.answer(path);
            }
        });
        // A user who is not free is what makes the ad dialog show. The dialog arrives
        // asynchronously, so the test polls for its btnBuy.
        MainActivity.isFreeUser = false;
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnBuy) != null));
        assertNotNull(Host.clickLog(backend, "showDialog"));

        // Buy opens the ad link and logs GoButton.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBuy).performClick();
        assertEquals(AD_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
        assertNotNull(Host.clickLog(backend, "GoButton"));
    }

    @Test
    public void adConfigLoaderShowsTheAd() throws Exception {
        backend = new Backend() {
            @Override
            protected String answer(String path) {
                return path.equals(Host.path(Host.setting(R.string.strYoutubeAdsLink)[0]))
                        ? "[{\"lan\":\"" + MainActivity.displayLanguage + "\",\"video_id\":\"v-9\",\"search_keywords\":\"逐字稿\","
                        + "\"video_name\":\"教學\",\"image_ad_image_url\":\"" + AD_IMAGE + "\",\"image_ad_link_url\":\"" + AD_LINK + "\"}]"
                        : super.answer(path);
            }
        };
        // prepare is called by hand because the activity is built without Host.launch, so the flag
        // can be set before setup.
        Host.prepare(Host.ANDROID_ID);
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // The app's own flag, off in this build: loadConfig then loads the ad config instead of the banner.
        java.lang.reflect.Field adsEnabled = MainActivity.class.getDeclaredField("adsEnabled");
        adsEnabled.setAccessible(true);
        adsEnabled.setBoolean(activity, true);
        // setup runs onCreate after the flag is set, so its config load takes the ad-config
        // branch.
        controller.setup();

        View ad = activity.findViewById(R.id.ivAD);
        assertTrue(Host.waitFor(() -> ad.getVisibility() == View.VISIBLE));
        assertEquals("v-9", activity.videoId);
        assertEquals("教學", activity.videoName);
        assertEquals("逐字稿", activity.searchKeywords);
        String[] form = Host.setting(R.string.strWcList_P);
        // The config request must carry the strWcList_P setting's key and value as a form field.
        assertNotNull(backend.await(Host.path(Host.setting(R.string.strYoutubeAdsLink)[0]), form[0] + "=" + form[1]));
        ad.performClick();
        assertEquals(AD_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void adConfigLoadEndsWhenTheAnswerBreaksOff() throws Exception {
        backend = new Backend() {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                // Declares a 100-byte body and closes with none, so the client's read fails
                // partway.
                exchange.sendResponseHeaders(200, 100);
                exchange.close();
            }
        };
        Host.prepare(Host.ANDROID_ID);
        new TranscriptLoader(app);
        // loadFinished must become true even when the read fails.
        assertTrue(Host.waitFor(() -> TranscriptLoader.loadFinished));
    }
}
