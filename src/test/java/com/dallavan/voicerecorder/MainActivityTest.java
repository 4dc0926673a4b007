package com.dallavan.voicerecorder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.host.Host;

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
public class MainActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.install();
        prefs = AppUtils.getPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstLaunchWritesDefaultsAndLaterLaunchKeepsChoices() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(prefs.getBoolean("com.dallavan.keys.FIRST_LAUNCH", true));
        assertEquals(Locale.getDefault().getLanguage(), prefs.getString("com.dallavan.keys.LANG", null));
        assertEquals(0, prefs.getInt("com.dallavan.keys.PREF_LIMITED_TIME", -1));
        assertEquals(1, prefs.getInt("com.dallavan.keys.PREF_FORMAT", -1));
        assertEquals(2, prefs.getInt("com.dallavan.keys.PREF_SORT", -1));
        assertEquals(1, prefs.getInt("com.dallavan.keys.PREF_SORT_ORDER", -1));

        prefs.edit().putInt("com.dallavan.keys.PREF_FORMAT", 3).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3, prefs.getInt("com.dallavan.keys.PREF_FORMAT", -1));
    }

    @Test
    public void deniedPermissionAsksAgainAndCancelClosesTheScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
