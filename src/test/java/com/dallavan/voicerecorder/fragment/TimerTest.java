/*
 * Robolectric tests for scheduling a timed recording from the main screen. btn_timer opens a
 * SublimePicker dialog when no timer is stored; otherwise it shows a dialog about the stored time
 * that leads to editing or deleting. Picking a later time sets an RTC_WAKEUP alarm aimed at Alarm
 * and stores the time as "HH:mm" under the TIMER key. Firing that alarm clears the key, and the
 * service it starts records until the stop button ends it.
 */
package com.dallavan.voicerecorder.fragment;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.host.Host;
import com.dallavan.voicerecorder.receiver.Alarm;
import com.dallavan.voicerecorder.service.RecordService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * A shadow of the app's AlarmManager, so scheduled alarms can be read and fired without
     * waiting.
     */
    private ShadowAlarmManager alarms;
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before MainActivity is built, since setup() runs its creation.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = AppUtils.getPreferences(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first SublimePicker found in the latest dialog's view tree.
     */
    private SublimePicker openPicker() {
        activity.findViewById(R.id.btn_timer).performClick();
        idle();
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SublimePicker.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets the picker's time and taps its OK (1) or Cancel (0) button. */
    private void pick(SublimePicker picker, int hour, int minute, int button) {
        TimePicker timePicker = find(picker, TimePicker.class);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        ((ViewGroup) picker.getChildAt(1)).getChildAt(button).performClick();
        idle();
    }

    @Test
    public void pickerSetsAnAlarmForALaterTimeAndRefusesAPastOne() {
        // Cancel closes the picker without setting an alarm.
        pick(openPicker(), 23, 59, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        SublimePicker picker = openPicker();
        // 00:00 has already passed today, so it is refused with a toast: no alarm and no stored
        // timer. The same picker stays up and is reused below.
        pick(picker, 0, 0, 1);
        assertEquals(activity.getString(R.string.msg_timer_error), ShadowToast.getTextOfLatestToast());
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("", prefs.getString("com.dallavan.keys.TIMER", ""));

        // 23:59 lies later today, so the alarm fires at 23:59 local time and the snackbar echoes
        // that time.
        pick(picker, 23, 59, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, at.get(Calendar.MINUTE));
        assertEquals(Alarm.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("23:59", prefs.getString("com.dallavan.keys.TIMER", ""));
        assertEquals("Recording will start at 23:59",
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storedTimerCanBeEditedOrDeleted() {
        // The alarm is an hour ahead, but the dialog shows "12:30", so the time shown comes from
        // the stored TIMER string and not from the alarm.
        Alarm.setAlarm(app, System.currentTimeMillis() + 3600000);
        prefs.edit().putString("com.dallavan.keys.TIMER", "12:30").apply();
        activity.findViewById(R.id.btn_timer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A recording starts at 12:30",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button of the stored-timer dialog opens the picker to edit the time.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SublimePicker.class) != null);

        activity.findViewById(R.id.btn_timer).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", prefs.getString("com.dallavan.keys.TIMER", null));
        assertEquals(activity.getString(R.string.delete_timer_success),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void firedAlarmStartsARecordingShownOnTheRecordScreen() throws Exception {
        pick(openPicker(), 23, 59, 1);
        // Firing the scheduled alarm clears TIMER, and the record screen switches to show its stop
        // button.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals("", prefs.getString("com.dallavan.keys.TIMER", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_stop_record).getVisibility());

        // The service started by the alarm is run by hand from its captured intent, and its static
        // recording flag turns true.
        RecordService service = Robolectric.buildService(RecordService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertTrue(RecordService.recording);
        // Lets about 1.5 s of real recording happen so that a file is written.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        // Stopping waits up to 20 s for the service to stop itself, after which exactly one
        // recording is saved.
        activity.findViewById(R.id.btn_stop_record).performClick();
        end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, AppUtils.loadRecordings(app).size());
    }
}
