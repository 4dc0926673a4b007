/*
 * Hosts one fragment, chosen by an int extra in the launching intent, inside the content_main
 * container below a shared toolbar. onCreate inflates the layout, installs the toolbar as the
 * support action bar, then adds the fragment, so getToolbar already returns a view when fragments
 * retitle it. Back presses and activity results are routed to the record list fragment when it is
 * the current one: back first leaves its selection mode, and results with codes 199, 198 or 197
 * drive its Drive connection.
 */
package com.dallavan.voicerecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.fragment.LibraryFragment;
import com.dallavan.voicerecorder.fragment.RecordListFragment;
import com.dallavan.voicerecorder.fragment.SettingsFragment;

public class FunctionActivity extends BaseActivity {

    /**
     * Intent extra read by initFragment; its value should be one of the three FUNCTION_ constants
     * below.
     */
    public static final String FRAGMENT_FUNCTION_KEY = "fragment_function";

    public static final int FUNCTION_SETTINGS = 1;

    public static final int FUNCTION_LIBRARY = 2;

    public static final int FUNCTION_RECORD_LIST = 3;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);

        // getToolbar caches the view found here, so later calls from fragments reuse the same
        // toolbar.
        toolbar = getToolbar();
        // Left blank until a hosted fragment sets its own title through the toolbar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        initFragment();
    }

    public Toolbar getToolbar() {
        if (null == toolbar) {
            toolbar = findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    private void initFragment() {
        Intent intent = getIntent();
        // A missing extra yields 0, which matches no case, so the container stays empty.
        switch (intent.getIntExtra(FRAGMENT_FUNCTION_KEY, 0)) {

            case FUNCTION_SETTINGS:
                // The settings fragment goes through the framework fragment manager, so the
                // support manager lookups in onBackPressed and onActivityResult only ever find the
                // library or record list fragment.
                getFragmentManager().beginTransaction().add(R.id.content_main, SettingsFragment.newInstance()).commit();
                break;

            case FUNCTION_LIBRARY:
                getSupportFragmentManager().beginTransaction().add(R.id.content_main, LibraryFragment.newInstance()).commit();
                break;

            case FUNCTION_RECORD_LIST:
                getSupportFragmentManager().beginTransaction().add(R.id.content_main, RecordListFragment.newInstance()).commit();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Handle back button for selection mode
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
        if (currentFragment instanceof RecordListFragment) {
            RecordListFragment recordListFragment = (RecordListFragment) currentFragment;
            // While items are being selected, back only leaves selection mode and the activity
            // stays open.
            if (recordListFragment.isSelectionMode()) {
                recordListFragment.exitSelectionMode();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_main);

        // Requests 199 and 197 both reconnect Drive, 198 hands the returned intent to the
        // fragment, and any other code or a result other than RESULT_OK only reaches super.
        if (requestCode == 199 && resultCode == Activity.RESULT_OK) {
            if (currentFragment instanceof RecordListFragment) {
                ((RecordListFragment) currentFragment).connectDrive();
            }
        } else if (requestCode == 198 && resultCode == Activity.RESULT_OK) {
            if (currentFragment instanceof RecordListFragment) {
                ((RecordListFragment) currentFragment).handleDriveResult(data);
            }
        } else if (requestCode == 197 && resultCode == Activity.RESULT_OK) {
            if (currentFragment instanceof RecordListFragment) {
                ((RecordListFragment) currentFragment).connectDrive();
            }
        }
    }
}
