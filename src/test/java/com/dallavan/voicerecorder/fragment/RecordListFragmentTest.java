/*
 * Robolectric tests drive the recordings list screen through its views, menus and dialogs, and
 * check listing, search, sorting, playback, per-file actions, multi-selection and Drive upload and
 * download. setUp seeds the media store with two app recordings and one unrelated song before any
 * screen opens. open() must run before any view helper, because it assigns activity and list. The
 * helpers row, fileAction, press and chooseSort all drain the main looper so that posted work
 * settles before the next assertion. Drive tests call useDrive first so that drive and driveRoot
 * are set before files or folders are created.
 */
package com.dallavan.voicerecorder.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.TestMedia;
import com.dallavan.voicerecorder.activity.FunctionActivity;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.host.Host;
import com.dallavan.voicerecorder.model.Recording;
import com.dallavan.voicerecorder.service.DriveDownloadService;
import com.dallavan.voicerecorder.service.DriveUploadService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordListFragmentTest {
    private Application app;
    /**
     * Seeded in setUp: alpha is 10000 ms long and dated 100 s ago, and beta is 1500 ms long and
     * dated 50 s ago, so a newest-first list shows beta above alpha.
     */
    private Recording alpha;
    private Recording beta;
    /**
     * Both stay null until open() assigns them, so every helper that touches views needs open() to
     * have run first.
     */
    FunctionActivity activity;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Media dates are given in seconds, so the millisecond clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        alpha = TestMedia.add(app, "alpha.m4a", 10000, now - 100);
        beta = TestMedia.add(app, "beta.m4a", 1500, now - 50);
        // The song goes straight into the media store without TestMedia, and the listing test then
        // expects only two rows, so the list must leave it out.
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DATA, "/music/song.mp3");
        song.put(MediaStore.Audio.Media.TITLE, "song");
        song.put(MediaStore.Audio.Media.ARTIST, "Someone");
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
    }

    void open() throws InterruptedException {
        // The fragment_function extra picks what the activity shows, and open() relies on this
        // value producing the list_records view.
        Intent intent = new Intent(app, FunctionActivity.class).putExtra("fragment_function", 3);
        activity = Robolectric.buildActivity(FunctionActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.list_records);
        // The real-time sleep lets work that is not on the looper finish, and idle() runs whatever
        // it posts back. There is no time limit, so a list that never gets an adapter hangs the
        // test.
        while (list.getAdapter() == null) {
            Thread.sleep(20);
            idle();
        }
        // One more drain lets the adapter's first layout finish so that view holders exist for
        // row().
        idle();
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock forward; the
     * timed tests use idleFor when delays must elapse.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains first so the RecyclerView has laid out. findViewHolderForAdapterPosition returns null
     * for an unbound position, and that would throw a NullPointerException here.
     */
    View row(int position) {
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.text_title)).getText().toString();
    }

    /**
     * The lookup starts from the footer, so the player's text_duration is read rather than a row's
     * view with the same id.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(R.id.footer).findViewById(id)).getText().toString();
    }

    /**
     * Opens the row's action dialog and clicks one of its items; it relies on the latest dialog
     * being the one that button has just shown.
     */
    private void fileAction(int position, int action) {
        row(position).findViewById(R.id.btn_action).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        idle();
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast fails.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Always targets position 1, which is alpha under the default order.
     */
    private void rename(String name) {
        fileAction(1, R.id.action_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void listShowsTheAppsRecordingsInTheStoredSort() throws Exception {
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
        // Two items, not three: the song in the media store is left out.
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: beta, 50 s old, comes before alpha, 100 s old.
        assertEquals("beta.m4a", title(0));
        assertEquals("alpha.m4a", title(1));
        // alpha's 10000 ms is shown as 00:10.
        assertEquals("00:10", ((TextView) row(1).findViewById(R.id.text_duration)).getText().toString());
        assertEquals(alpha.getSizeText(), ((TextView) row(1).findViewById(R.id.text_size)).getText().toString());
    }

    @Test
    public void searchFiltersByNameAsTyped() throws Exception {
        open();
        SearchView search = (SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        // Matching ignores case: "ALP" still finds alpha.m4a.
        search.setQuery("ALP", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("alpha.m4a", title(0));
        // With no match the adapter still holds one item, a row that shows text_not_found.
        search.setQuery("zzz", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.text_not_found).getVisibility());
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getItemCount());
        // Clearing the query restores both rows, and row 0 shows its normal record layout again.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.record_layout).getVisibility());
    }

    /**
     * Passing the position as the id picks that entry of the sort dialog, which must be the latest
     * dialog.
     */
    private void chooseSort(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void sortThenOrderAreStoredAndResortTheList() throws Exception {
        // gamma is the newest recording and has alpha's length, 10000, so only the date order
        // separates the two.
        TestMedia.add(app, "gamma.m4a", 10000, System.currentTimeMillis() / 1000);
        open();
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        idle();
        // Entry 1 is stored as the sort key under PREF_SORT.
        chooseSort(1);
        assertEquals(1, AppUtils.getPreferences(app).getInt("com.dallavan.keys.PREF_SORT", -1));
        // gamma and alpha are of one size, so they keep the order of the date sort
        assertEquals("gamma.m4a", title(0));
        assertEquals("alpha.m4a", title(1));
        // The next choice lands in the latest dialog and is stored as the order. With order 0,
        // beta (1500) leads and gamma (10000) follows, so this order runs from the smallest value
        // upward.
        chooseSort(0);
        assertEquals(0, AppUtils.getPreferences(app).getInt("com.dallavan.keys.PREF_SORT_ORDER", -1));
        assertEquals("beta.m4a", title(0));
        assertEquals("gamma.m4a", title(1));
    }

    @Test
    public void playFollowsPlaybackPausesResumesAndSeeks() throws Exception {
        open();
        // Tapping a row plays it and paints the row with colorSelectedBg.
        row(1).performClick();
        idle();
        assertEquals(activity.getResources().getColor(R.color.colorSelectedBg),
                ((ColorDrawable) row(1).findViewById(R.id.item_record).getBackground()).getColor());
        // After 2050 ms of looper time, the footer shows 00:02 of 00:10, and the seek bar reads
        // 20, which is 2000 of 10000 ms as a percentage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2050));
        assertEquals("00:02", text(R.id.text_current_duration));
        assertEquals("00:10", text(R.id.text_duration));
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.seek_bar_duration)).getProgress());

        // The first click pauses, so three more seconds pass with the position still at 00:02; the
        // second click resumes.
        activity.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:02", text(R.id.text_current_duration));
        activity.findViewById(R.id.btn_play).performClick();

        SeekBar seekBar = activity.findViewById(R.id.seek_bar_duration);
        // The seek takes effect through the content_main fragment's OnSeekBarChangeListener: 50
        // percent of 10 s gives 00:05.
        seekBar.setProgress(50);
        ((SeekBar.OnSeekBarChangeListener) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_main)).onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("00:05", text(R.id.text_current_duration));

        // Six more seconds runs past the 10 s end, and the play button's background is the play
        // arrow again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(R.drawable.ic_play_arrow_black_24px, shadowOf(
                ((android.widget.ImageView) activity.findViewById(R.id.btn_play_bg)).getBackground()).getCreatedFromResId());
    }

    @Test
    public void renameChecksTheNameThenRenamesTheFileAndItsMediaRow() throws Exception {
        open();
        // A name that is only a space is refused with the empty-name toast.
        rename(" ");
        assertEquals(activity.getString(R.string.msg_file_name_empty), ShadowToast.getTextOfLatestToast());
        // "beta" collides with beta.m4a, so the extension is added before the existence check, and
        // alpha is left in place.
        rename("beta");
        assertEquals(activity.getString(R.string.msg_file_name_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(alpha.getPath()).exists());
        // notes.m4a exists on disk but not in the media store. Renaming to "notes" is still
        // refused and its 5 bytes are untouched, so the check looks at the file system.
        File unlisted = new File(AppUtils.getStorePath(app), "notes.m4a");
        java.nio.file.Files.write(unlisted.toPath(), "notes".getBytes());
        rename("notes");
        assertTrue(new File(alpha.getPath()).exists());
        assertEquals(5, unlisted.length());

        // A free name moves the file, points the media row's DATA at the new path, and updates the
        // row title.
        rename("gamma");
        File renamed = new File(AppUtils.getStorePath(app), "gamma.m4a");
        assertTrue(renamed.exists());
        assertFalse(new File(alpha.getPath()).exists());
        Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{renamed.getPath()}, null);
        assertEquals(1, row.getCount());
        row.close();
        assertEquals("gamma.m4a", title(1));
    }

    @Test
    public void shareAndOpenWithStartChoosersHoldingTheFile() throws Exception {
        open();
        // Share sends a chooser wrapping an ACTION_SEND whose EXTRA_STREAM is the file's Uri.
        fileAction(1, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(alpha.getPath())), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Open with also goes through a chooser; the wrapped ACTION_VIEW carries the file Uri as
        // its data.
        fileAction(1, R.id.action_open_with);
        Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(alpha.getPath())), open.getData());
    }

    @Test
    public void deleteAsksThenDeletesTheFileAndItsRow() throws Exception {
        open();
        // After confirmation the file and its row are gone, and the success toast shows.
        fileAction(1, R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(alpha.getPath()).exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.delete_record_success), ShadowToast.getTextOfLatestToast());

        // Deleting beta's file outside the app makes the next delete report that the file does not
        // exist; beta is now at position 0.
        assertTrue(new File(beta.getPath()).delete());
        fileAction(0, R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_file_not_exist), ShadowToast.getTextOfLatestToast());
    }

    private String toolbarTitle() {
        return activity.getToolbar().getTitle().toString();
    }

    @Test
    public void selectionModeTogglesRowsSelectsAllAndDeletesTheSelected() throws Exception {
        open();
        // A long press enters selection mode: the title counts selected rows, delete is shown and
        // search is hidden.
        row(0).performLongClick();
        assertEquals("1 selected", toolbarTitle());
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.action_delete).isVisible());
        assertFalse(activity.getToolbar().getMenu().findItem(R.id.action_search).isVisible());
        row(1).performClick();
        assertEquals("2 selected", toolbarTitle());
        row(1).performClick();
        assertEquals("1 selected", toolbarTitle());

        // Clicking every ImageButton child of the toolbar reaches its navigation button without
        // knowing its id, and this leaves selection mode.
        for (int i = 0; i < activity.getToolbar().getChildCount(); i++) {
            if (activity.getToolbar().getChildAt(i) instanceof ImageButton) {
                activity.getToolbar().getChildAt(i).performClick();
            }
        }
        assertEquals(activity.getString(R.string.list_records), toolbarTitle());
        row(0).performLongClick();
        // Back in selection mode only leaves the mode and does not finish the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.list_records), toolbarTitle());
        assertFalse(activity.isFinishing());
        row(0).performLongClick();

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        assertEquals("2 selected", toolbarTitle());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // The deletion finishes asynchronously, so the loop waits until the list is empty and the
        // latest dialog has closed. It has no time limit.
        while (list.getAdapter().getItemCount() > 0 || ShadowDialog.getLatestDialog().isShowing()) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(new File(alpha.getPath()).exists());
        assertFalse(new File(beta.getPath()).exists());
        assertEquals(activity.getString(R.string.delete_record_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the row's selection check box; row() drains the looper first.
     */
    private boolean checked(int position) {
        return ((CheckBox) row(position).findViewById(R.id.check_box)).isChecked();
    }

    /**
     * A real touch sequence is used: down, then looper time past the long-press timeout, then up
     * at the same point. The long press must select the row, and the following up must not untick
     * it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHeldPressStaysInSelectionModeWithTheRowPinned() throws Exception {
        open();
        View row = row(0);
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertEquals("1 selected", toolbarTitle());
        assertTrue(checked(0));
    }

    @Test
    public void selectAllPinsEveryRowAfterAnEarlierSelectionAndClearingEndsSelection() throws Exception {
        open();
        // Select all followed by back leaves the mode. A fresh long press followed by select all
        // must still tick both rows, so the earlier selection does not carry over.
        row(0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        activity.onBackPressed();
        row(0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        assertEquals("2 selected", toolbarTitle());
        assertTrue(checked(0) && checked(1));

        // Select all with every row already selected clears the selection. The next tap on row 1
        // is handled as a play tap: the normal title returns, the check box is hidden and the row
        // is highlighted.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        row(1).performClick();
        idle();
        assertEquals(activity.getString(R.string.list_records), toolbarTitle());
        assertEquals(View.GONE, row(1).findViewById(R.id.check_box).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.colorSelectedBg),
                ((ColorDrawable) row(1).findViewById(R.id.item_record).getBackground()).getColor());
    }

    @Test
    public void searchFollowsDeletedAndAddedRecordings() throws Exception {
        open();
        fileAction(1, R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        SearchView search = (SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        // After alpha is deleted, "alp" finds nothing, so the search source drops deleted
        // recordings.
        search.setQuery("alp", false);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.text_not_found).getVisibility());
        search.setQuery("", false);
        assertEquals(1, list.getAdapter().getItemCount());

        Recording gamma = TestMedia.add(app, "gamma.m4a", 1000, System.currentTimeMillis() / 1000);
        // New recordings reach the list through the fragment's static messageHandler as
        // MSG_ADD_RECORD, with the Recording as the message object; search then finds them.
        RecordListFragment.messageHandler.obtainMessage(RecordListFragment.MSG_ADD_RECORD, gamma).sendToTarget();
        idle();
        search.setQuery("gam", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("gamma.m4a", title(0));
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * Set by useDrive; Drive helpers fail before it has run.
     */
    private DriveId driveRoot;
    private GoogleApiClient drive;

    /** A Drive kept in a fresh folder, as the Drive stand-in keeps it. */
    private File useDrive() throws IOException {
        // Each test gets a fresh temp folder, and files created in Drive are read back under it by
        // path.
        File root = java.nio.file.Files.createTempDirectory("drive").toFile();
        System.setProperty("gms.drive.root", root.getPath());
        drive = new GoogleApiClient.Builder(app).addApi(Drive.API).build();
        // Connects synchronously so that the Drive calls that follow can await their results.
        drive.blockingConnect();
        driveRoot = Drive.DriveApi.getRootFolder(drive).getDriveId();
        return root;
    }

    private DriveId createInDrive(String title, String mimeType, byte[] bytes) throws IOException {
        // Fills new contents with the bytes, then creates the file in the root folder with the
        // given title and MIME type; each await blocks until done.
        DriveContents contents = Drive.DriveApi.newDriveContents(drive).await().getDriveContents();
        contents.getOutputStream().write(bytes);
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(title).setMimeType(mimeType).build();
        return driveRoot.asDriveFolder().createFile(drive, changeSet, contents).await().getDriveFile().getDriveId();
    }

    /** Opens the Drive chooser from the menu and answers it with the user's choice. */
    private void chooseInDrive(int menuItem, DriveId choice) {
        shadowOf(activity).clickMenuItem(menuItem);
        // 200 ms of looper time lets the menu handling launch the Drive chooser as an intent
        // sender.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(activity).getLastIntentSenderRequest() != null);
        // Answers as if the chooser returned OK, with the picked DriveId under response_drive_id;
        // the request code must equal the one the fragment expects.
        shadowOf(activity).callOnActivityResult(198, Activity.RESULT_OK, new Intent().putExtra("response_drive_id", choice));
    }

    /**
     * Starts the service with the given intent, then pumps real time and looper time until it
     * stops itself. It gives up after 20 s and fails the assertion.
     */
    private <S extends Service> S run(Class<S> type, Intent intent) throws InterruptedException {
        S service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void uploadPutsTheSelectedRecordingsInTheChosenDriveFolder() throws Exception {
        File root = useDrive();
        DriveId folder = driveRoot.asDriveFolder().createFolder(drive,
                new MetadataChangeSet.Builder().setTitle("Chosen").build()).await().getDriveFolder().getDriveId();
        open();
        // Both rows are selected: one by a long press and one by a tap.
        row(0).performLongClick();
        row(1).performClick();
        chooseInDrive(R.id.action_cloud_upload, folder);
        // Upload only starts a service; the test takes its intent and runs it by hand.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(activity.getString(R.string.list_records), toolbarTitle());

        run(DriveUploadService.class, upload);
        // Each uploaded file must match its local bytes exactly under the chosen folder.
        for (Recording recording : new Recording[]{alpha, beta}) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(new File(recording.getPath()).toPath()),
                    java.nio.file.Files.readAllBytes(new File(root, "Chosen/" + recording.getName()).toPath()));
        }
        assertEquals(activity.getString(R.string.upload_drive_success), ShadowToast.getTextOfLatestToast());

        // With the chosen folder removed, rerunning the same intent puts the files under "Voice
        // Recorder" instead.
        assertTrue(new File(root, "Chosen/" + alpha.getName()).delete() && new File(root, "Chosen/" + beta.getName()).delete()
                && new File(root, "Chosen").delete());
        run(DriveUploadService.class, upload);
        assertTrue(new File(root, "Voice Recorder/" + alpha.getName()).exists());
    }

    @Test
    public void downloadSavesADriveAudioFileIntoTheListAndRefusesOtherFiles() throws Exception {
        File root = useDrive();
        // song.m4a holds alpha's bytes with an audio MIME type, while notes.txt is plain text.
        DriveId song = createInDrive("song.m4a", "audio/mp4",
                java.nio.file.Files.readAllBytes(new File(alpha.getPath()).toPath()));
        DriveId notes = createInDrive("notes.txt", "text/plain", "notes".getBytes());
        open();
        chooseInDrive(R.id.action_cloud_download, song);
        run(DriveDownloadService.class, shadowOf(app).getNextStartedService());
        assertTrue(new File(AppUtils.getStorePath(app), "song.m4a").exists());
        // The download lands in the store folder, at the top of the list, and in loadRecordings:
        // alpha, beta and song make 3.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("song.m4a", title(0));
        assertEquals(3, AppUtils.loadRecordings(app).size());

        // A non-audio file is refused with a dialog message and never written to the store.
        chooseInDrive(R.id.action_cloud_download, notes);
        run(DriveDownloadService.class, shadowOf(app).getNextStartedService());
        assertEquals(activity.getString(R.string.msg_error_not_audio_file),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(new File(AppUtils.getStorePath(app), "notes.txt").exists());
    }

    @Test
    public void withoutANetworkDriveActionsStartNothing() throws Exception {
        open();
        // The network is removed after open(), so only the menu actions see it missing. Each
        // action toasts, and neither a chooser nor a service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int item : new int[]{R.id.action_cloud_download, R.id.action_cloud_upload}) {
            shadowOf(activity).clickMenuItem(item);
            idle();
            assertEquals(activity.getString(R.string.not_connect_internet), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
