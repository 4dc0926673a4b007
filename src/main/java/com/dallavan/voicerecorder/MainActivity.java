/*
 * Runs the main recording screen. On creation it seeds default preferences once, requests audio
 * and storage permissions, sets up the toolbar and the four setting buttons, places the record
 * fragment, and then acts on a record-list request carried in the launching intent. The static
 * flags RecordService.recording and paused decide whether the setting buttons and the folder and
 * settings menu entries may open. Preferences that this screen reads (format, timer, language) are
 * written by the dialogs it opens, and onResume compares the stored language with the one last
 * read so it can rebuild the screen. A back press may pass through a rate dialog before the screen
 * closes.
 */
package com.dallavan.voicerecorder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.voicerecorder.activity.BaseActivity;
import com.dallavan.voicerecorder.activity.FunctionActivity;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.fragment.MultiTypeDialog;
import com.dallavan.voicerecorder.fragment.RecordFragment;
import com.dallavan.voicerecorder.fragment.SettingsFragment;
import com.dallavan.voicerecorder.fragment.SingleChoiceDialog;
import com.dallavan.voicerecorder.receiver.Alarm;
import com.dallavan.voicerecorder.service.RecordService;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.Locale;

/**
 * Main screen. It hosts the record fragment, the format, timer, bitrate and limited-time buttons,
 * and the options menu, and it refuses setting changes while RecordService.recording is set.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate and then read by onResume, onClick, getBitrateArrayRes and the timer
     * dialogs, so it must be assigned before any of them run.
     */
    private SharedPreferences prefs;
    /**
     * Language code read at creation or at the last resume. onResume compares it with the stored
     * value to detect a change.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        /**
         * save some default settings
         */
        prefs = AppUtils.getPreferences(this);
        // A missing key reads as true, so only a fresh install takes this branch. The flag is
        // cleared in the same batch, so later launches skip it. Format 1 is the value that
        // getBitrateArrayRes maps to the mp3 bitrate list.
        if (prefs.getBoolean("com.dallavan.keys.FIRST_LAUNCH", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.dallavan.keys.LANG", Locale.getDefault().getLanguage());
            editor.putInt("com.dallavan.keys.PREF_LIMITED_TIME", 0);
            editor.putBoolean("com.dallavan.keys.FIRST_LAUNCH", false);
            editor.putInt("com.dallavan.keys.PREF_FORMAT", 1);
            editor.putInt("com.dallavan.keys.PREF_SORT", 2);
            editor.putInt("com.dallavan.keys.PREF_SORT_ORDER", 1);
            // apply updates the in-memory preferences at once, so the getString below already sees
            // the language just stored.
            editor.apply();
        }
        // The default only matters if the key is absent, because the first-launch block has
        // already written it.
        language = prefs.getString("com.dallavan.keys.LANG", Locale.getDefault().getLanguage());
        // request permissions at launch
        requestPermissions();
        // show toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // An empty title keeps the action bar from showing the app label over the toolbar layout.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // bind click listeners
        bindClickListeners();
        // show the record fragment
        addRecordFragment();
        // Runs after the fragment is added. A missing extra reads as 0 and does nothing. The
        // record list opens as it does from the folder menu, but only while not recording.
        openFunctionFromIntent();
    }

    private void openFunctionFromIntent() {
        int fragmentId = getIntent().getIntExtra(FunctionActivity.FRAGMENT_FUNCTION_KEY, 0);
        // Only the record-list value is handled. Any other value, including the default 0, falls
        // through and does nothing.
        switch (fragmentId) {
            case FunctionActivity.FUNCTION_RECORD_LIST:
                if (!RecordService.recording) {
                    Intent intent = new Intent(this, FunctionActivity.class);
                    intent.putExtra(FunctionActivity.FRAGMENT_FUNCTION_KEY, FunctionActivity.FUNCTION_RECORD_LIST);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Right after onCreate both values come from the same preference, so the first resume
        // never relaunches.
        String tmpLang = language;
        language = prefs.getString("com.dallavan.keys.LANG", Locale.getDefault().getLanguage());
        if (!tmpLang.equals(language)) {
            // A changed language rebuilds the screen. The relaunch reuses the original intent, so
            // an extra that asks for the record list opens it again.
            finish();
            startActivity(getIntent());
        }
    }

    private void requestPermissions() {
        // Runtime permissions exist only from API 23. Below that, the manifest grants them at
        // install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions are requested together if either one is denied. Request code 1 is
            // the one that onRequestPermissionsResult checks.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 2
                        && (grantResults[0] == PackageManager.PERMISSION_DENIED
                        || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                    showPermissionDialog(getString(R.string.msg_allow_permission));
                }
                break;
        }
    }

    /**
     * OK asks again, and a further denial brings this dialog back through
     * onRequestPermissionsResult. Cancel closes the screen without the permissions.
     */
    private void showPermissionDialog(String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void addRecordFragment() {
        RecordFragment recordFragment = new RecordFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever sits in layout_content, including a fragment the manager
        // restored after recreation, so only the new record fragment remains.
        transaction.replace(R.id.layout_content, recordFragment);
        transaction.commit();
    }

    private void bindClickListeners() {
        findViewById(R.id.btn_format).setOnClickListener(this);
        findViewById(R.id.btn_timer).setOnClickListener(this);
        findViewById(R.id.btn_bitrate).setOnClickListener(this);
        findViewById(R.id.btn_limited_time).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_folder:
                // The folder is blocked only while a recording is running. A paused recording
                // still lets the list open, whereas settings stay blocked for any recording,
                // paused or not.
                if (RecordService.recording && !RecordService.paused) {
                    Toast.makeText(this, R.string.msg_cannot_open_folder, Toast.LENGTH_SHORT).show();
                } else {
                    intent = new Intent(this, FunctionActivity.class);
                    intent.putExtra(FunctionActivity.FRAGMENT_FUNCTION_KEY, FunctionActivity.FUNCTION_RECORD_LIST);
                    startActivity(intent);
                }
                break;
            case R.id.action_settings:
                if (RecordService.recording) {
                    Toast.makeText(this, R.string.msg_cannot_setting_menu, Toast.LENGTH_SHORT).show();
                } else {
                    intent = new Intent(this, FunctionActivity.class);
                    intent.putExtra(FunctionActivity.FRAGMENT_FUNCTION_KEY, FunctionActivity.FUNCTION_SETTINGS);
                    startActivity(intent);
                }
                break;
            case R.id.action_rate:
                SettingsFragment.openStorePage(this);
                break;
            case R.id.action_gift:
                SettingsFragment.showPromotion(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each of the four buttons is refused whenever a recording exists, paused or not.
        if (RecordService.recording) {
            Toast.makeText(this, R.string.msg_cannot_setting_menu, Toast.LENGTH_SHORT).show();
        } else {
            switch (v.getId()) {
                case R.id.btn_format:
                    SingleChoiceDialog.newInstance(getResources().getString(R.string.menu_format),
                            R.array.list_file_type, "com.dallavan.keys.PREF_FORMAT")
                            .show(getSupportFragmentManager(), null);
                    break;

                case R.id.btn_bitrate:
                    // The choices depend on the stored format, so picking a new format first
                    // changes the list shown here.
                    SingleChoiceDialog.newInstance(getString(R.string.menu_bitrate),
                            getBitrateArrayRes(), "com.dallavan.keys.PREF_BITRATE")
                            .show(getSupportFragmentManager(), null);
                    break;

                case R.id.btn_timer:
                    // An empty TIMER string means no timer is set, which opens the create dialog.
                    // Otherwise the existing timer is shown with edit and delete
                    // choices.
                    String timer = prefs.getString("com.dallavan.keys.TIMER", "");
                    if ("".equals(timer)) {
                        MultiTypeDialog.newInstanceOfType(MultiTypeDialog.TYPE_TIMER).show(getSupportFragmentManager(), null);
                    } else {
                        showTimerDialog(timer);
                    }
                    break;

                case R.id.btn_limited_time:
                    MultiTypeDialog.newInstance(R.string.limited_time,
                            R.layout.limited_time_picker, MultiTypeDialog.TYPE_LIMITED_TIME)
                            .show(getSupportFragmentManager(), null);
                    break;
            }
        }
    }

    /**
     * The timer string is passed as the argument of the msg_timer text. Edit opens the same timer
     * dialog used for creating one, and delete goes through a confirmation first.
     */
    private void showTimerDialog(String timer) {
        View view = getLayoutInflater().inflate(R.layout.dialog_title_bar, null);
        ((TextView) view.findViewById(R.id.text_title)).setText(R.string.menu_timer);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(view);
        builder.setMessage(getString(R.string.msg_timer, timer));
        builder.setPositiveButton(R.string.edit_timer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MultiTypeDialog.newInstanceOfType(MultiTypeDialog.TYPE_TIMER)
                        .show(getSupportFragmentManager(), null);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.delete_timer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDeleteTimer();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void confirmDeleteTimer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_delete_timer));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the scheduled alarm and resets TIMER to the empty string. The timer
                // button checks for that empty string, so its next press offers creation again.
                Alarm.cancelAlarm(MainActivity.this);
                prefs.edit().putString("com.dallavan.keys.TIMER", "").apply();
                showMessage(getString(R.string.delete_timer_success));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Anchors a long Snackbar on the content layout and recolours it: the primary colour for the
     * background and the accent colour for the text, found through the library's snackbar_text
     * view.
     */
    public void showMessage(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_content),
                msg, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundResource(R.color.colorPrimary);
        TextView txtSnack = view
                .findViewById(R.id.snackbar_text);
        txtSnack.setTextColor(getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }

    /**
     * get int array resource for bitrate in each format
     */
    private int getBitrateArrayRes() {
        // The 3GPP list is the fallback for any stored format other than 1, 2 or 3, for example 0.
        // A stored value of 2 selects the m4a list, and the seeded default of 1 selects mp3.
        int arrayRes = R.array.list_bitrate_3gpp;
        switch (prefs.getInt("com.dallavan.keys.PREF_FORMAT", 1)) {
            case 1:
                arrayRes = R.array.list_bitrate_mp3;
                break;
            case 2:
                arrayRes = R.array.list_bitrate_m4a;
                break;
            case 3:
                arrayRes = R.array.list_bitrate_wav;
                break;
        }
        return arrayRes;
    }

    @Override
    public void onBackPressed() {
        // The rate dialog is set up on every back press. Its callback performs the real back
        // action once any of its buttons is pressed.
        AppUtils.setupRateDialog(this, new OnClickButtonListener() {
            @Override
            public void onClickButton(int res) {
                MainActivity.super.onBackPressed();
            }
        });
        // When showRateDialogIfMeetsConditions returns true, back handling is left to the callback
        // above. Otherwise the screen goes back at once.
        if (AppRate.showRateDialogIfMeetsConditions(this)) return;
        super.onBackPressed();
    }
}
