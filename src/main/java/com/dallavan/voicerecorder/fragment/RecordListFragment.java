/*
 * Shows the stored recordings in a list, plays one at a time through a single MediaPlayer, and
 * lets the user pin rows in a selection mode to delete them or upload them to Google Drive.
 * LoadRecordsTask fills the records list off the main thread, and only its onPostExecute creates
 * the adapter. Many of the handlers below use that adapter. The list changes in four ways:
 * messages on the static messageHandler, results from target-fragment dialogs through
 * onActivityResult (request codes 10, 11 and 12), deletion in a background task, and the Drive
 * flow. The Drive flow runs from a menu action through connectDrive and onConnected to a picker
 * whose result is handed to handleDriveResult.
 */
package com.dallavan.voicerecorder.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.activity.FunctionActivity;
import com.dallavan.voicerecorder.adapter.RecordAdapter;
import com.dallavan.voicerecorder.core.AppLog;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.model.Recording;
import com.dallavan.voicerecorder.service.DriveDownloadService;
import com.dallavan.voicerecorder.service.DriveUploadService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is its own player-completion, seek-bar and Drive-connection listener, so every
 * callback reads and changes the same fields.
 */
public class RecordListFragment extends ToolbarFragment implements MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Values of Message.what understood by messageHandler.
     */
    public static final int MSG_ADD_RECORD = 1;
    public static final int MSG_NOT_AUDIO = 2;
    /**
     * Static so other components can post to the list without holding the fragment. It is null
     * before the first onCreate and after the instance that set it is destroyed.
     */
    public static Handler messageHandler;
    /**
     * Kept so onDestroy can tell whether the static handler still belongs to this instance.
     */
    private Handler ownMessageHandler;
    /**
     * Set true once the load task finishes and back to false in onPause().
     */
    public static boolean isRecordsLoaded = false;
    private RecyclerView recordList;
    private View playButton;
    private ImageView playIcon;
    private TextView durationText;
    private TextView currentDurationText;
    private SeekBar seekBar;
    private View loadingView;
    private View footerView;

    /**
     * The fragment's working list: sorting, renaming and pin state act on it. Additions and
     * removals are also applied to adapter.getAllRecords(). LoadRecordsTask replaces the whole
     * reference.
     */
    private List<Recording> records = new ArrayList<>();
    /**
     * One player is reused for every file through reset() in playFile. It is released and set to
     * null in onDestroy.
     */
    private MediaPlayer player;
    /**
     * Null until LoadRecordsTask.onPostExecute runs.
     */
    private RecordAdapter adapter;

    /**
     * Set by the first successful playFile and never cleared. From then on, the play button
     * resumes the current file instead of starting the first record.
     */
    private boolean isStarted = false;
    private boolean selectionMode = false;

    /**
     * The record whose options dialog was opened last. The rename and delete results act on it.
     */
    private Recording currentRecord;
    /**
     * The row currently marked as selected for playback. Only one row carries that mark at a time.
     */
    private Recording playingRecord;
    private Handler progressHandler = new Handler();

    /**
     * Adapter position passed to onActionClick. renameRecord uses it as an index into records.
     */
    private int selectedPosition;
    /**
     * Flipped by the select-all action. It is also set when pin counting finds every record
     * pinned, and it is cleared whenever selection mode ends.
     */
    private boolean allSelected = false;
    /**
     * Set in onCreateOptionsMenu. updateSelectionUi needs it to switch between the two menu
     * groups.
     */
    private Menu menu;

    private Toolbar toolbar;
    private GoogleApiClient apiClient;
    /**
     * Shared by both cloud actions. It is created on first use and dismissed by every connection
     * callback.
     */
    private ProgressDialog progressDialog;

    /**
     * Chooses between the file picker (download) and the folder picker (upload). It also decides
     * what handleDriveResult does with the picked id.
     */
    private boolean isDownloading = false;
    private SharedPreferences preferences;

    /**
     * The toolbar's back arrow first leaves selection mode. Only outside that mode does it pass
     * back navigation to the activity.
     */
    private final OnNavigationClickListener backPressListener = new OnNavigationClickListener() {
        @Override
        public void onNavigationClick() {
            if (selectionMode) {
                exitSelectionMode();
            } else {
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * A tap either toggles a pin or starts playback, depending on selectionMode. A long press
     * enters selection mode with the pressed record already pinned, which is why
     * updateSelectionUi(true) shows a count of one.
     */
    private final RecordAdapter.RecordItemListener recordItemListener = new RecordAdapter.RecordItemListener() {
        @Override
        public void onItemClick(Recording record, int position) {
            onRecordSelected(record);
        }

        @Override
        public void onItemLongClick(Recording record) {
            selectionMode = true;
            record.setPinned(true);
            adapter.setSelectable(true);
            adapter.notifyDataSetChanged();
            updateSelectionUi(true);
        }

        @Override
        public void onActionClick(Recording record, int position) {
            showOptionsDialog(record, position);
        }
    };

    /**
     * Runs on progressHandler and reposts itself every 100 ms. It therefore keeps running, even
     * while playback is paused, until one of the removeCallbacks calls stops it. The seek bar's
     * maximum is set to 100 in playFile.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long duration = player.getDuration();
            long position = player.getCurrentPosition();
            durationText.setText(AppUtils.formatDuration(duration));
            currentDurationText.setText(AppUtils.formatDuration(position));
            int progress = AppUtils.calcPercentage(position, duration);
            seekBar.setProgress(progress);
            progressHandler.postDelayed(this, 100);
        }
    };

    public static RecordListFragment newInstance() {
        return new RecordListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each time onCreate runs, the static handler is replaced, so messages posted to it reach only
        // the most recently created instance. MSG_ADD_RECORD expects a Recording in obj. A record
        // whose path is already listed replaces the old entry instead of appearing twice.
        messageHandler = ownMessageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ADD_RECORD:
                        Recording record = (Recording) msg.obj;
                        // The loop breaks right after the first removal, so changing records while
                        // iterating over it does not reach the iterator's next check.
                        for (Recording temp : records) {
                            if (temp.getPath().equals(record.getPath())) {
                                records.remove(temp);
                                adapter.getAllRecords().remove(temp);
                                break;
                            }
                        }
                        // New records go to index 0 without re-sorting, so they show first
                        // whatever sort is chosen.
                        records.add(0, record);
                        adapter.getAllRecords().add(0, record);
                        adapter.notifyDataSetChanged();
                        break;
                    case MSG_NOT_AUDIO:
                        AppUtils.showMessageDialog(getActivity(), R.string.dialog_title_error,
                                getString(R.string.msg_error_not_audio_file));
                        break;
                }
            }
        };
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_studio, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setupToolbarWithBackAction(R.string.list_records, backPressListener);
        // Throws ClassCastException unless getActivity() returns a FunctionActivity.
        toolbar = ((FunctionActivity) getActivity()).getToolbar();
        preferences = AppUtils.getPreferences(getActivity());

        bindViews(view);

        // The list and the adapter are only built when this task completes on the main thread.
        LoadRecordsTask loadTask = new LoadRecordsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Playback controls stay off until a record is tapped.
        setControlsEnabled(false);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
    }

    private void bindViews(View view) {
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recordList = view.findViewById(R.id.list_records);
        recordList.setLayoutManager(manager);
        recordList.setItemAnimator(new DefaultItemAnimator());

        playButton = view.findViewById(R.id.btn_play);
        loadingView = view.findViewById(R.id.progress_bar);
        footerView = view.findViewById(R.id.footer);
        playIcon = view.findViewById(R.id.btn_play_bg);
        durationText = view.findViewById(R.id.text_duration);
        currentDurationText = view.findViewById(R.id.text_current_duration);
        seekBar = view.findViewById(R.id.seek_bar_duration);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Enabling is done just before playback begins, so the enabled state shows the pause icon and
     * the disabled state shows play.
     */
    public void setControlsEnabled(boolean enabled) {
        if (enabled) {
            playIcon.setBackgroundResource(R.drawable.ic_pause_black_24px);
        } else {
            playIcon.setBackgroundResource(R.drawable.ic_play_arrow_black_24px);
        }
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Unpins every record and returns the menu and title to the normal list state.
     */
    public void exitSelectionMode() {
        for (Recording record : records) {
            if (record.isPinned()) {
                record.setPinned(false);
            }
        }
        selectionMode = false;
        adapter.setSelectable(false);
        adapter.notifyDataSetChanged();
        updateSelectionUi(false);
    }

    /**
     * There are three cases. A playing file is paused. A paused or finished file is started again.
     * If nothing has played yet, the first record in the list is played.
     */
    private void togglePlayback() {
        if (player.isPlaying()) {
            player.pause();
            playIcon.setBackgroundResource(R.drawable.ic_play_arrow_black_24px);
        } else if (isStarted) {
            player.start();
            playIcon.setBackgroundResource(R.drawable.ic_pause_black_24px);
        } else {
            playFile(records.get(0).getPath());
        }
    }

    /**
     * In selection mode, a tap toggles the pin and all pins are counted again. Zero pins ends the
     * mode; otherwise the title shows the count. For example, with 5 records and 2 pinned,
     * allSelected is false and getQuantityString gets 2. Outside selection mode, the tapped record
     * becomes the playing one.
     */
    private void onRecordSelected(Recording record) {
        if (selectionMode) {
            record.setPinned(!record.isPinned());
            int countSelection = 0;
            for (Recording aRecord : records) {
                if (aRecord.isPinned()) {
                    countSelection++;
                }
            }
            if (countSelection == 0) {
                selectionMode = false;
                adapter.setSelectable(false);
                updateSelectionUi(false);
            } else {
                allSelected = countSelection == records.size();
                toolbar.setTitle(getResources().getQuantityString(R.plurals.items_selected, countSelection,
                        countSelection));
            }
            adapter.notifyDataSetChanged();
        } else {
            // Clears the mark on the previous row so only the new row shows as selected.
            if (playingRecord != null) {
                playingRecord.setSelected(false);
            }
            record.setSelected(true);
            playingRecord = record;
            adapter.notifyDataSetChanged();
            setControlsEnabled(true);
            // A file that can't be played turns the controls off again.
            playFile(record.getPath());
        }
    }

    /**
     * Dereferences playingRecord, so it is only called when a removed record is the one marked
     * selected. It also resets the time labels and seek bar to their start values.
     */
    private void stopPlayback() {
        // Paused playback still posts progress updates, so they are removed in either case.
        progressHandler.removeCallbacks(progressUpdater);
        if (player.isPlaying()) {
            player.stop();
        }
        currentDurationText.setText(R.string.start_time);
        durationText.setText("");
        seekBar.setProgress(0);

        setControlsEnabled(false);

        playingRecord.setSelected(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * The dialog reports back through onActivityResult with request code 10, because this fragment
     * is its target.
     */
    private void showOptionsDialog(Recording record, int position) {
        currentRecord = record;
        selectedPosition = position;
        FileActionDialog dialog = FileActionDialog.newInstance(record.getName(), record.getPath());
        dialog.setTargetFragment(this, 10);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10: file options, 11: sort type, 12: sort order
        switch (requestCode) {
            case 10:
                handleOptionSelected(resultCode);
                break;
            case 11:
                // When the preference is absent, sort field 2 is used. Choosing a field then opens
                // the order dialog under request code 12.
                if (resultCode == Activity.RESULT_OK) {
                    // Falls back to sort field 2 if the dialog stored nothing. The records are
                    // sorted at once, and then the order dialog follows.
                    Recording.setSortField(preferences.getInt("com.dallavan.keys.PREF_SORT", 2));
                    Collections.sort(records);
                    adapter.notifyDataSetChanged();

                    showSortOrderDialog();
                }
                break;
            case 12:
                if (resultCode == Activity.RESULT_OK) {
                    // Falls back to order 1 if no order is stored.
                    Recording.setSortOrder(preferences.getInt("com.dallavan.keys.PREF_SORT_ORDER", 1));
                    Collections.sort(records);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    // Result codes of the file options dialog: 1 rename, 2 deleted, 3 delete failed, 4 file missing
    private void handleOptionSelected(int option) {
        switch (option) {
            case 1:
                // Result 1 asks for a new name. The rename itself happens in renameRecord.
                showRenameDialog();
                break;
            case 2:
                // Result 2 means the dialog already deleted the file. The record is removed from
                // both lists here.
                AppUtils.scanMediaFile(getActivity(), currentRecord.getPath());
                records.remove(currentRecord);
                adapter.getAllRecords().remove(currentRecord);
                // stopPlayback notifies the adapter itself, so the adapter is notified directly
                // only when the deleted record was not playing.
                if (currentRecord.isSelected()) {
                    stopPlayback();
                } else {
                    adapter.notifyDataSetChanged();
                }
                Toast.makeText(getActivity(), R.string.delete_record_success, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(getContext(), R.string.delete_record_fail, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                AppUtils.scanMediaFile(getActivity(), currentRecord.getPath());
                Toast.makeText(getContext(), R.string.msg_file_not_exist, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The typed name gets currentRecord.getExtension() appended, so the user cannot change the
     * file type by renaming.
     */
    private void showRenameDialog() {
        MultiTypeDialog dialog = MultiTypeDialog.newInstance(R.string.action_rename, R.layout.dialog_edit,
                MultiTypeDialog.TYPE_FILE_NAME);
        dialog.setListener(new MultiTypeDialog.OnInputListener() {
            @Override
            public void onInput(Object input) {
                String name = input.toString() + currentRecord.getExtension();
                renameRecord(name);
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    private void renameRecord(String name) {
        String path = currentRecord.getPath();
        // Keeps the directory and swaps the file name. For example, renaming /sdcard/Rec/a.m4a to
        // b.m4a gives /sdcard/Rec/b.m4a.
        String newPath = path.substring(0, path.lastIndexOf("/")) + "/" + name;
        // A name clash is checked against listed recordings and against other files on disk,
        // which the rename would overwrite.
        for (Recording temp : records) {
            if (newPath.equals(temp.getPath())) {
                Toast.makeText(getActivity(), R.string.msg_file_name_exist, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (new File(newPath).exists()) {
            Toast.makeText(getActivity(), R.string.msg_file_name_exist, Toast.LENGTH_SHORT).show();
            return;
        }

        // File.renameTo reports failure by returning false rather than throwing, so the else
        // branch covers every failure.
        boolean renamed = new File(path).renameTo(new File(newPath));
        if (renamed) {
            // The media index is told about both paths: the old one through scanMediaFile and the
            // new one through addToMediaStore.
            AppUtils.scanMediaFile(getActivity(), path);
            AppUtils.addToMediaStore(getActivity(), newPath);

            Toast.makeText(getActivity(), R.string.rename_file_success, Toast.LENGTH_SHORT).show();
            currentRecord.setName(name);
            currentRecord.setPath(newPath);
            // The updated record is written back at the dialog's position. The sort then moves it
            // to where the current sort field puts it.
            records.set(selectedPosition, currentRecord);
            Collections.sort(records);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getActivity(), R.string.rename_file_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same preference key that onActivityResult reads for request code 12.
     */
    private void showSortOrderDialog() {
        SingleChoiceDialog dialog = SingleChoiceDialog.newInstance(getString(R.string.dialog_title_sort_order),
                R.array.sort_order, "com.dallavan.keys.PREF_SORT_ORDER");
        dialog.setTargetFragment(this, 12);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Calling reset() first lets the shared player take a new source from any state. prepare() is
     * synchronous, so the file is opened on the calling thread.
     */
    private void playFile(String path) {
        try {
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();

            isStarted = true;
            seekBar.setProgress(0);
            seekBar.setMax(100);
            startProgressUpdates();

            // Keeps the screen on while audio plays. onCompletion clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (IOException e) {
            e.printStackTrace();
            setControlsEnabled(false);
            return;
        }

        playIcon.setBackgroundResource(R.drawable.ic_pause_black_24px);
    }

    private void startProgressUpdates() {
        progressHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Playback is only paused here, not released, so returning to the fragment can resume it with
     * the play button.
     */
    @Override
    public void onPause() {
        super.onPause();
        isRecordsLoaded = false;
        if (player.isPlaying()) {
            player.pause();
            playIcon.setBackgroundResource(R.drawable.ic_play_arrow_black_24px);
        }
    }

    /**
     * Stops progress updates before releasing the player, because progressUpdater reads the player
     * each time it runs.
     */
    @Override
    public void onDestroy() {
        // Drops the static reference to this fragment, unless a newer one has replaced it.
        if (messageHandler == ownMessageHandler) {
            messageHandler = null;
        }
        progressHandler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Group grp1 holds the normal actions and grp2 the selection actions. updateSelectionUi(false)
     * starts the menu in normal mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_list_record, menu);

        updateSelectionUi(false);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke with the trimmed text, so leading or trailing spaces
                // don't change the result.
                adapter.filter(newText.trim());
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Pins or unpins every record. When the toggle turns selection off, updateSelectionUi
            // replaces the count title with the list title.
            case R.id.action_select_all:
                allSelected = !allSelected;
                for (Recording record : records) {
                    record.setPinned(allSelected);
                }
                toolbar.setTitle(getResources().getQuantityString(R.plurals.items_selected, records.size(),
                        records.size()));
                if (!allSelected) {
                    selectionMode = false;
                    adapter.setSelectable(false);
                    updateSelectionUi(false);
                }
                adapter.notifyDataSetChanged();
                break;
            // Download and upload share this connect flow and differ only in isDownloading. That
            // flag decides which picker onConnected opens.
            case R.id.action_cloud_download:
                if (!AppUtils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG).show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.msg_loading));
                    }
                    progressDialog.show();

                    isDownloading = true;
                    connectDrive();
                }
                break;
            case R.id.action_cloud_upload:
                if (!AppUtils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG).show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.msg_loading));
                    }
                    progressDialog.show();

                    isDownloading = false;
                    connectDrive();
                }
                break;
            case R.id.action_delete:
                confirmDelete();
                break;
            // The chosen sort field returns through onActivityResult with request code 11.
            case R.id.action_sort:
                SingleChoiceDialog dialog = SingleChoiceDialog.newInstance(getString(R.string.dialog_title_sort),
                        R.array.list_sort, "com.dallavan.keys.PREF_SORT");
                dialog.setTargetFragment(this, 11);
                dialog.show(getActivity().getSupportFragmentManager(), null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Not cancelable by touching outside, so only the two buttons close it.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_delete_record));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteSelectedRecords();
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Deletes pinned files on a pool thread, then updates the lists and the selection UI on the
     * main thread.
     */
    private void deleteSelectedRecords() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            boolean success = true;
            boolean stopPlaybackNeeded = false;
            // Taken on the main thread; the lists the adapter reads change only in onPostExecute.
            final List<Recording> listed = new ArrayList<>(records);
            final List<Recording> removed = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.msg_deleting));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Pinned records whose file is gone are collected for removal from the list. A
                // file that fails to delete keeps its record and makes the result a failure.
                for (Recording record : listed) {
                    if (record.isPinned()) {
                        File file = new File(record.getPath());
                        if (file.exists()) {
                            boolean deleted = file.delete();
                            // One failed delete makes the whole result a failure, but the loop
                            // continues. For example, with 3 pinned files where the second fails,
                            // the first and third are removed and the failure toast is shown.
                            success &= deleted;
                            if (deleted) {
                                removed.add(record);
                                AppUtils.scanMediaFile(getActivity(), record.getPath());
                                if (record.isSelected()) {
                                    stopPlaybackNeeded = true;
                                }
                            }
                        } else {
                            removed.add(record);
                            AppUtils.scanMediaFile(getActivity(), record.getPath());
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                // Removes only what the background pass collected, so records whose delete failed
                // stay in the list.
                records.removeAll(removed);
                adapter.getAllRecords().removeAll(removed);

                selectionMode = false;
                adapter.setSelectable(false);
                adapter.notifyDataSetChanged();
                // With no records left, there is nothing to play, so the controls are turned off.
                if (records.size() == 0) {
                    setControlsEnabled(false);
                }
                updateSelectionUi(false);

                if (success) {
                    Toast.makeText(getActivity(), R.string.delete_record_success, Toast.LENGTH_SHORT).show();
                    if (stopPlaybackNeeded) {
                        stopPlayback();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.delete_record_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Entering selection mode always starts from one long-pressed record, hence the fixed count of
     * one. Leaving it clears allSelected.
     */
    private void updateSelectionUi(boolean inSelection) {
        menu.setGroupVisible(R.id.grp1, !inSelection);
        menu.setGroupVisible(R.id.grp2, inSelection);
        if (inSelection) {
            toolbar.setTitle(getResources().getQuantityString(R.plurals.items_selected, 1, 1));
        } else {
            allSelected = false;
            toolbar.setTitle(R.string.list_records);
        }
    }

    /**
     * Disconnects the Drive client whenever the fragment stops. The next cloud action calls
     * connect() again on the same client.
     */
    @Override
    public void onStop() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Stops progress updates during a drag so progressUpdater doesn't move the thumb under the
     * user's finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        progressHandler.removeCallbacks(progressUpdater);
    }

    /**
     * Turns the seek bar position (0 to 100) into a time using the current duration, seeks there,
     * and restarts the updates.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        progressHandler.removeCallbacks(progressUpdater);
        int total = player.getDuration();
        int current = AppUtils.calcTimeFromPercent(this.seekBar.getProgress(), total);
        player.seekTo(current);
        startProgressUpdates();
    }

    /**
     * isStarted stays true after completion, so the play button calls start() again, and
     * MediaPlayer replays from the beginning. progressUpdater keeps being posted.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playIcon.setBackgroundResource(R.drawable.ic_play_arrow_black_24px);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * If Play services are missing, a check is shown, but the method still goes on to connect. The
     * client is built once, with this fragment as both callbacks, and is reused by later calls.
     */
    public void connectDrive() {
        if (!AppUtils.isGooglePlayAvailable(getActivity())) {
            AppUtils.checkGooglePlayServices(getActivity());
        }

        AppLog.error("connectDrive");

        if (apiClient == null) {
            // Create the API client and bind it to an instance variable.
            // We use this instance as the callback for connection and connection
            // failures.
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        apiClient.connect();
    }

    /**
     * Limits the picker to Drive folders for choosing the upload target.
     * startIntentSenderForResult is called on the activity, so request code 198 comes back to the
     * activity's onActivityResult.
     */
    private void startDirChooser() {
        AppLog.error("startDirChooser");

        IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder().
                setMimeType(new String[]{"application/vnd.google-apps.folder"}).build(getApiClient());
        try {
            getActivity().startIntentSenderForResult(intentSender, 198,
                    null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            AppLog.error("Unable to send intent: " + e.toString());
        }
    }

    /**
     * Opens the unrestricted Drive picker for choosing a file to download. The result arrives the
     * same way as in startDirChooser.
     */
    private void startFileChooser() {
        AppLog.error("startFileChooser");

        IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder().build(getApiClient());
        try {
            getActivity().startIntentSenderForResult(intentSender, 198,
                    null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            AppLog.error("Unable to send intent: " + e.toString());
        }
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    /**
     * With a resource id, the picked item is queued for download or stored as the upload folder.
     * Without one, the picker is reopened if the client is connected; otherwise the client
     * reconnects, and onConnected opens the picker.
     */
    public void handleDriveResult(Intent data) {
        DriveId driveId = data.getParcelableExtra("response_drive_id");

        if (driveId.getResourceId() != null) {
            if (isDownloading) {
                // Adds the id to the shared queue, and starts the service only if its static flag
                // says it isn't already downloading.
                DriveDownloadService.downloadQueue.add(driveId.getResourceId());
                if (!DriveDownloadService.isDownloading) {
                    Intent intent = new Intent(getActivity(), DriveDownloadService.class);
                    getActivity().startService(intent);
                }
            } else {
                // Stores the folder both as the encoded DriveId and as its resource id, in two
                // separate preference writes.
                preferences.edit().putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString()).apply();
                preferences.edit().putString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", driveId.getResourceId()).apply();

                // Collects the paths of pinned records and unpins them in the same pass. The
                // upload list is then final before selection mode is left.
                List<String> listFilePath = new ArrayList<>();
                for (Recording record : records) {
                    if (record.isPinned()) {
                        record.setPinned(false);
                        listFilePath.add(record.getPath());
                    }
                }
                // The array is sized to the list, so toArray fills it and returns that same array.
                String[] array = new String[listFilePath.size()];
                Intent intent = new Intent(getActivity(), DriveUploadService.class);
                intent.putExtra("com.dallavan.keys.LIST_FILE_PATH", listFilePath.toArray(array));
                getActivity().startService(intent);

                selectionMode = false;
                adapter.setSelectable(false);
                adapter.notifyDataSetChanged();
                updateSelectionUi(false);
            }
        } else {
            if (getApiClient().isConnected()) {
                if (isDownloading) {
                    startFileChooser();
                } else {
                    startDirChooser();
                }
            } else {
                connectDrive();
            }
        }
    }

    /**
     * Reached after every successful connect(). It opens the picker that matches the pending
     * action.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (isDownloading) {
            startFileChooser();
        } else {
            startDirChooser();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * With no resolution, only Play services' error dialog is shown. With a resolution, the
     * activity is started under request code 199.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
                    connectionResult.getErrorCode(), 0).show();
        } else {
            try {
                connectionResult.startResolutionForResult(getActivity(),
                        199);
                AppLog.error("GoogleApiClient connection failed: " +
                        "REQUEST_CODE_RESOLUTION: " + connectionResult.toString());
            } catch (IntentSender.SendIntentException e) {
                AppLog.error("Exception while starting resolution activity: "
                        + e.toString());
            }
        }
    }

    /**
     * Inner class, so it reads and replaces the fragment's records field directly. doInBackground
     * only assigns the loaded list, and all view and adapter work waits for onPostExecute on the
     * main thread.
     */
    public class LoadRecordsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            records = AppUtils.loadRecordings(getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            adapter = new RecordAdapter(records, recordItemListener);
            recordList.setAdapter(adapter);

            // Set only after the adapter is in place. onPause sets it back to false.
            isRecordsLoaded = true;

            loadingView.setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
        }
    }
}
