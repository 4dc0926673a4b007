/*
 * Starts recording at a scheduled time. setAlarm schedules a broadcast back to this receiver,
 * which starts RecordService, clears the stored timer and tells a resumed record screen that
 * recording began.
 */
package com.dallavan.voicerecorder.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dallavan.voicerecorder.core.AppLog;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.fragment.RecordFragment;
import com.dallavan.voicerecorder.service.RecordService;

public class Alarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.error("Alarm !!!");

        context.startService(new Intent(context, RecordService.class));
        AppUtils.getPreferences(context).edit().putString("com.dallavan.keys.TIMER", "").apply();

        // The message is sent only when the fragment is resumed and its handler exists; otherwise
        // only the service starts.
        if (RecordFragment.resumed) {
            Message message = new Message();
            message.what = RecordFragment.MSG_RECORDING_STARTED;

            if (RecordFragment.handler != null) {
                RecordFragment.handler.sendMessage(message);
            }
        }
    }

    /**
     * timer is a wall-clock time in milliseconds and wakes the device. Request code 0 and the same
     * intent map every call to one PendingIntent, so a new alarm replaces the old one and
     * cancelAlarm finds it.
     */
    public static void setAlarm(Context context, long timer) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, Alarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        manager.set(AlarmManager.RTC_WAKEUP, timer, pendingIntent);
    }

    public static void cancelAlarm(Context context) {
        Intent alarmIntent = new Intent(context, Alarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmManager =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }
}
