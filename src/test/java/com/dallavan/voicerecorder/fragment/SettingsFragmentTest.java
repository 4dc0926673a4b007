/*
 * Robolectric tests for the settings screen, plus the library screen, both opened through
 * FunctionActivity by their fragment_function value. setUp stores a format before the activity
 * opens, then keeps the SettingsFragment it shows. tap() clicks preferences by their list
 * position, so the tests depend on the order format, hide icon, language, storage folder, about.
 * Choices in framework dialogs go through chooseInDialog, and each step drains the main looper
 * before anything is asserted.
 */
package com.dallavan.voicerecorder.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.activity.FunctionActivity;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.host.Host;
import com.dallavan.voicerecorder.service.RecordService;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private Application app;
    private SharedPreferences prefs;
    private FunctionActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.getPreferences(app);
        // Stored before the activity is built, so the format summary is read from it: 1 shows
        // "MP3".
        prefs.edit().putInt("com.dallavan.keys.PREF_FORMAT", 1).apply();
        activity = open(1);
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * Value 1 gives the settings screen and 2 gives the library screen, as the tests show.
     */
    private FunctionActivity open(int function) {
        Intent intent = new Intent(app, FunctionActivity.class).putExtra("fragment_function", function);
        return Robolectric.buildActivity(FunctionActivity.class, intent).setup().get();
    }

    /** Taps the preference at this position of the screen, as the user would. */
    private void tap(int position) {
        // Positions count preference rows from the top of the framework preference list.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialogs here are framework AlertDialogs, so the cast uses android.app.AlertDialog.
     */
    private void chooseInDialog(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formatShowsTheStoredChoiceAndStoresANewOne() {
        Preference format = fragment.findPreference("dallavan_format");
        assertEquals("MP3", format.getSummary());
        tap(0);
        // Entry 3 is stored as 3, and the summary changes to "WAV".
        chooseInDialog(3);
        assertEquals(3, prefs.getInt("com.dallavan.keys.PREF_FORMAT", -1));
        assertEquals("WAV", format.getSummary());
    }

    @Test
    public void hiddenNotificationIconGivesTheRecordingMinimumPriority() throws Exception {
        // The tap turns the hide-icon preference from its false default to true.
        tap(1);
        assertTrue(prefs.getBoolean("com.dallavan.keys.PREF_HIDE_NOTIFY_ICON", false));

        // The service is started by hand, and its foreground notification is captured before the
        // recording stops. The loop then waits up to 20 s for the service to stop itself.
        RecordService service = Robolectric.buildService(RecordService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        service.stopRecording();
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Notification.PRIORITY_MIN, notification.priority);
    }

    @Test
    public void languageIsStoredAndTheScreenReopensInIt() {
        ListPreference language = (ListPreference) fragment.findPreference("dallavan_language");
        assertEquals("English", language.getEntries()[0]);
        assertEquals("vi", language.getEntryValues()[1]);
        // The finally resets the default Locale to US whatever the outcome, so the language change
        // cannot reach later tests.
        try {
            tap(2);
            chooseInDialog(1);
            assertEquals("vi", prefs.getString("com.dallavan.keys.LANG", null));
            // Choosing a language finishes this activity and starts it again with the same
            // fragment_function. The rebuilt activity shows its title in the chosen language.
            assertTrue(activity.isFinishing());
            Intent reopened = shadowOf(activity).getNextStartedActivity();
            assertEquals(1, reopened.getIntExtra("fragment_function", 0));
            FunctionActivity again = Robolectric.buildActivity(FunctionActivity.class, reopened).setup().get();
            assertEquals("Cài đặt", again.getToolbar().getTitle().toString());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    /**
     * Scans the framework fragment manager for the directory chooser. It returns null if none is
     * shown, and the callers would then throw.
     */
    private DirectoryChooserFragment chooser() {
        for (Fragment shown : activity.getFragmentManager().getFragments()) {
            if (shown instanceof DirectoryChooserFragment) {
                return (DirectoryChooserFragment) shown;
            }
        }
        return null;
    }

    @Test
    public void storageFolderIsChosenWithTheDirectoryChooser() {
        Preference store = fragment.findPreference("dallavan_store");
        assertEquals(AppUtils.getStorePath(app), store.getSummary());

        // Cancel leaves PREF_STORE_PATH unset, so it reads as the empty default.
        tap(3);
        chooser().getView().findViewById(net.rdrei.android.dirchooser.R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.getString("com.dallavan.keys.PREF_STORE_PATH", ""));

        tap(3);
        // Confirm stores the chooser's starting folder, the external storage root. That folder
        // then becomes the summary and getStorePath's result.
        chooser().getView().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String chosen = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(chosen, prefs.getString("com.dallavan.keys.PREF_STORE_PATH", ""));
        assertEquals(chosen, store.getSummary());
        assertEquals(chosen, AppUtils.getStorePath(app));
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        tap(4);
        // Unlike the other dialogs, About uses the support AlertDialog.
        android.support.v7.app.AlertDialog about = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Voice Recorder", ((TextView) about.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Version: 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void libraryScreenShowsUnderItsToolbarWithTheBackArrow() {
        // Value 2 puts LibraryFragment in the support fragment manager, with a "Library" title and
        // a navigation icon, and the activity stays open.
        FunctionActivity library = open(2);
        assertTrue(library.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof LibraryFragment);
        assertEquals("Library", library.getToolbar().getTitle().toString());
        assertTrue(library.getToolbar().getNavigationIcon() != null);
        assertFalse(library.isFinishing());
    }
}
