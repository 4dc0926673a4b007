/*
 * Robolectric tests that launch MainActivity and check how its buttons and menu behave, through
 * SharedPreferences, the shadowed dialogs, toasts and snackbar, and the intents it starts. setUp
 * grants both permissions so a launch goes straight to the main screen. The helpers click a
 * control, idle the main looper so posted work runs, and hand back the newest dialog or intent.
 * Tests preset preference keys either after launch or with the first-launch flag cleared, because
 * the first launch overwrites them with defaults. Tests that start a server or the record service
 * clean up in finally blocks, so a failed assertion leaves nothing running.
 */
package com.dallavan.voicerecorder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.voicerecorder.activity.FunctionActivity;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.host.Host;
import com.dallavan.voicerecorder.service.RecordService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app's preferences, read by the assertions and preset by tests before they click.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.install();
        // With both permissions granted, launching the activity does not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = AppUtils.getPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstLaunchWritesDefaultsAndLaterLaunchKeepsChoices() {
        // The first launch writes the defaults and clears the first-launch flag; reading the flag
        // with a default of true makes a missing key fail the test.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(prefs.getBoolean("com.dallavan.keys.FIRST_LAUNCH", true));
        assertEquals(Locale.getDefault().getLanguage(), prefs.getString("com.dallavan.keys.LANG", null));
        assertEquals(0, prefs.getInt("com.dallavan.keys.PREF_LIMITED_TIME", -1));
        assertEquals(1, prefs.getInt("com.dallavan.keys.PREF_FORMAT", -1));
        assertEquals(2, prefs.getInt("com.dallavan.keys.PREF_SORT", -1));
        assertEquals(1, prefs.getInt("com.dallavan.keys.PREF_SORT_ORDER", -1));

        // A changed format must survive a second launch, which shows that defaults are written
        // only while the first-launch flag is set.
        prefs.edit().putInt("com.dallavan.keys.PREF_FORMAT", 3).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3, prefs.getInt("com.dallavan.keys.PREF_FORMAT", -1));
    }

    @Test
    public void deniedPermissionAsksAgainAndCancelClosesTheScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Request code 1 with one of the two permissions denied is enough to bring up the dialog
        // that asks again.
        activity.onRequestPermissionsResult(1,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The negative button gives up and closes the screen.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the newest dialog: the one before, or null after ShadowDialog.reset, when the click
     * showed nothing.
     */
    private AlertDialog click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(AlertDialog dialog, int position) {
        // Clicks the row as a user would, with the position also passed as the row id.
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first because the snackbar is shown from posted work, then reads its text from the
     * view with id snackbar_text.
     */
    static String snackbarText(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void formatDialogStoresTheChoiceAndResetsTheBitrate() {
        MainActivity activity = launch();
        // A bitrate for another format, set after launch so the defaults do not replace it.
        prefs.edit().putInt("com.dallavan.keys.PREF_BITRATE", 2).putInt("com.dallavan.keys.PREF_BITRATE_VALUE", 192).apply();
        AlertDialog dialog = click(activity, R.id.btn_format);
        // Four formats, with MP3 at position 1 checked because the default format written at first
        // launch is 1.
        assertEquals(4, dialog.getListView().getCount());
        assertEquals("MP3", dialog.getListView().getItemAtPosition(1));
        assertEquals(1, dialog.getListView().getCheckedItemPosition());

        // Picking M4A stores 2 and resets both bitrate keys to 0, since the old bitrate belongs to
        // another format's list.
        choose(dialog, 2);
        assertEquals(2, prefs.getInt("com.dallavan.keys.PREF_FORMAT", -1));
        assertEquals(0, prefs.getInt("com.dallavan.keys.PREF_BITRATE", -1));
        assertEquals(0, prefs.getInt("com.dallavan.keys.PREF_BITRATE_VALUE", -1));
        assertEquals("File type set to M4A", snackbarText(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bitrateDialogListsTheStoredFormatsRatesAndStoresTheChoice() {
        MainActivity activity = launch();
        // The format changes after launch, so the dialog must read it when it opens rather than
        // keep what the screen saw at startup.
        prefs.edit().putInt("com.dallavan.keys.PREF_FORMAT", 2).apply();
        AlertDialog dialog = click(activity, R.id.btn_bitrate);
        String[] m4a = activity.getResources().getStringArray(R.array.list_bitrate_m4a);
        assertEquals(m4a.length, dialog.getListView().getCount());
        assertEquals(m4a[0], dialog.getListView().getItemAtPosition(0));

        choose(dialog, 2);
        // Position 2 of the M4A list stores both the index and its value, 256.
        assertEquals(2, prefs.getInt("com.dallavan.keys.PREF_BITRATE", -1));
        assertEquals(256, prefs.getInt("com.dallavan.keys.PREF_BITRATE_VALUE", -1));
        assertEquals("Bitrate set to 256 kbps", snackbarText(activity));
    }

    @Test
    public void limitedTimeDialogStoresMinutesAsSeconds() {
        // Clearing FIRST_LAUNCH keeps the launch from replacing 5400 seconds, which is 90 minutes,
        // with the default.
        prefs.edit().putBoolean("com.dallavan.keys.FIRST_LAUNCH", false)
                .putInt("com.dallavan.keys.PREF_LIMITED_TIME", 5400).apply();
        MainActivity activity = launch();
        AlertDialog dialog = click(activity, R.id.btn_limited_time);
        TextView label = dialog.findViewById(R.id.text_limited_time);
        SeekBar seekBar = dialog.findViewById(R.id.seek_bar_duration);
        assertEquals("90 minutes", label.getText().toString());
        // The seek bar counts minutes, up to 300.
        assertEquals(300, seekBar.getMax());
        // The buttons step one minute at a time: 90 up to 91, then down twice to 89.
        dialog.findViewById(R.id.btn_increase).performClick();
        assertEquals("91 minutes", label.getText().toString());
        dialog.findViewById(R.id.btn_decrease).performClick();
        dialog.findViewById(R.id.btn_decrease).performClick();
        assertEquals("89 minutes", label.getText().toString());
        // Setting the progress updates the label too, and one minute uses the singular.
        seekBar.setProgress(1);
        assertEquals("1 minute", label.getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // One minute is stored as 60 seconds.
        assertEquals(60, prefs.getInt("com.dallavan.keys.PREF_LIMITED_TIME", -1));
        assertEquals("Recordings stop after 1 minute", snackbarText(activity));

        dialog = click(activity, R.id.btn_limited_time);
        ((SeekBar) dialog.findViewById(R.id.seek_bar_duration)).setProgress(200);
        // Cancel drops the 200 minutes set on the bar and keeps 60.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(60, prefs.getInt("com.dallavan.keys.PREF_LIMITED_TIME", -1));

        dialog = click(activity, R.id.btn_limited_time);
        // From one minute, two steps down give 0 rather than a negative time, and zero gets its
        // own message.
        dialog.findViewById(R.id.btn_decrease).performClick();
        dialog.findViewById(R.id.btn_decrease).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prefs.getInt("com.dallavan.keys.PREF_LIMITED_TIME", -1));
        assertEquals(activity.getString(R.string.msg_limited_time_zero), snackbarText(activity));
    }

    /**
     * Returns null when the menu item starts nothing.
     */
    private Intent nextStarted(MainActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void folderAndSettingsOpenTheFunctionScreen() {
        MainActivity activity = launch();
        Intent intent = nextStarted(activity, R.id.action_folder);
        assertEquals(FunctionActivity.class.getName(), intent.getComponent().getClassName());
        // The folder opens the function screen with 3, and settings opens it with 1.
        assertEquals(3, intent.getIntExtra("fragment_function", 0));
        assertEquals(1, nextStarted(activity, R.id.action_settings).getIntExtra("fragment_function", 0));

        // A launch intent carrying 3 is passed on to the function screen at once.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment_function", 3);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("fragment_function", 0));
    }

    @Test
    public void whileRecordingSettingsAreRefusedAndTheFolderOpensOnlyWhenPaused() throws Exception {
        MainActivity activity = launch();
        // The start button starts RecordService. The test builds that service from the started
        // intent and runs its create and start command, so the screen sees a running recording.
        activity.findViewById(R.id.btn_start_record).performClick();
        RecordService service = Robolectric.buildService(RecordService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        try {
            // ShadowDialog.reset before each click makes a null dialog mean that the click showed
            // none.
            for (int id : new int[]{R.id.btn_format, R.id.btn_timer, R.id.btn_bitrate, R.id.btn_limited_time}) {
                ShadowDialog.reset();
                assertNull(click(activity, id));
                assertEquals(activity.getString(R.string.msg_cannot_setting_menu), ShadowToast.getTextOfLatestToast());
            }
            assertNull(nextStarted(activity, R.id.action_settings));
            assertEquals(activity.getString(R.string.msg_cannot_setting_menu), ShadowToast.getTextOfLatestToast());
            assertNull(nextStarted(activity, R.id.action_folder));
            assertEquals(activity.getString(R.string.msg_cannot_open_folder), ShadowToast.getTextOfLatestToast());

            Intent launch = new Intent(activity, MainActivity.class).putExtra("fragment_function", 3);
            // While recording, a launch that asks for the folder is not forwarded to the function
            // screen.
            assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, launch).setup().get()).getNextStartedActivity());

            // Once the recording is paused, the folder may open.
            service.pauseRecording();
            assertEquals(3, nextStarted(activity, R.id.action_folder).getIntExtra("fragment_function", 0));
        } finally {
            // Stops the recording even when an assertion fails, so it does not carry on into other
            // tests.
            service.stopRecording();
        }
    }

    /**
     * The page is opened after background work, so this polls the main looper every 20 ms for up
     * to 10 s. If nothing was started by then, intent is null and getData throws, which fails the
     * test.
     */
    private String openedPage(MainActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return intent.getData().toString();
    }

    @Test
    public void rateOpensTheStorePageOrTheWebPageWithoutAStore() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // By default Robolectric starts any intent, so the store's market URI is opened.
        assertEquals("market://details?id=com.dallavan.voicerecorder", openedPage(activity));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dallavan.voicerecorder"));
        // Only the web intent now resolves, and checkActivities(true) makes starting an unresolved
        // intent throw. The market link therefore fails and the web page is opened instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(web.getData().toString(), openedPage(activity));
    }

    @Test
    public void giftOpensTheHighestPriorityAppNotInstalledOrTheAppsOwnPage() throws Exception {
        // A one-element array lets the handler read the list afresh on every request while the
        // test changes it.
        final String[] list = {"{\"prio\": 9, \"title\": \"Self\", \"id\": \"com.dallavan.voicerecorder\"}\n"
                + "{\"prio\": 8, \"title\": \"Installed\", \"id\": \"com.installed\"}\nnot json\n"
                + "{\"prio\": 3, \"title\": \"Low\", \"id\": \"com.low\"}\n"
                + "{\"prio\": 7, \"title\": \"High\", \"id\": \"com.high\"}\n"};
        // Port 0 lets the system choose a free port, which is read back to build the list's URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gifts.txt", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = list[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            // The list's URL is a preference, pointed here at the local server.
            prefs.edit().putString("com.dallavan.keys.GIFT_LIST_URL",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/gifts.txt").apply();
            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.installed";
            // Marks com.installed as installed, so its entry is passed over.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
            MainActivity activity = launch();
            shadowOf(activity).clickMenuItem(R.id.action_gift);
            // Self (9) and Installed (8) are passed over and the line that is not JSON is ignored,
            // so High (7) wins over Low (3).
            assertEquals("market://details?id=com.high", openedPage(activity));

            // Cutting the list before the bad line leaves only the two passed-over entries, so the
            // app's own page opens.
            list[0] = list[0].substring(0, list[0].indexOf("not json"));
            shadowOf(activity).clickMenuItem(R.id.action_gift);
            assertEquals("market://details?id=com.dallavan.voicerecorder", openedPage(activity));

            // With no active network the list is not fetched, and the app's own page opens at
            // once, which is why it is read without polling.
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            shadowOf(activity).clickMenuItem(R.id.action_gift);
            assertEquals("market://details?id=com.dallavan.voicerecorder",
                    shadowOf(activity).getNextStartedActivity().getData().toString());
        } finally {
            // Frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void backShowsTheRateDialogWhenDueAndLeavesAfterAnyButton() {
        // A fresh launch is due for the rate dialog, a framework AlertDialog, which keeps the
        // screen open.
        MainActivity activity = launch();
        activity.onBackPressed();
        android.app.AlertDialog rate = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertFalse(activity.isFinishing());
        // Any button, here the negative one, closes the dialog and finishes the screen.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        ShadowDialog.reset();
        activity = launch();
        // The second launch shares the preferences and is not due, so back finishes at once
        // without a dialog.
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }
}
