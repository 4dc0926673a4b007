/*
 * One dialog fragment serving three jobs picked by an int type: a recording time limit set with a
 * seek bar, a file name typed into a text field, and a timer picked with SublimePicker.
 * newInstance passes title and layout ids; newInstanceOfType passes only the type, leaving both at
 * 0, which suits the timer since the other two inflate layoutResId. onCreateDialog builds either
 * the picker or the inflated layout with OK and Cancel, setupContent wires that layout per type,
 * and onPositiveClick stores or forwards the result. Results go to shared preferences (time limit
 * in seconds, timer text) or to the listener from setListener, and messages go to MainActivity
 * when it hosts the dialog, otherwise to a toast.
 */
package com.dallavan.voicerecorder.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListener;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.receiver.Alarm;

import java.util.Calendar;

/**
 * Dialog for setup various items like: Limited time, File Name, Timer
 */
public class MultiTypeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Only the file name type calls it, passing the trimmed, non-empty name as the result.
     */
    public interface OnInputListener {
        void onInput(Object result);
    }

    public static final int TYPE_LIMITED_TIME = 1;

    public static final int TYPE_FILE_NAME = 2;

    public static final int TYPE_TIMER = 3;

    /**
     * Set only when the host is MainActivity; otherwise it stays null and showMessage falls back
     * to a toast.
     */
    private MainActivity mainActivity;

    private SharedPreferences prefs;

    /**
     * The seek bar and its label exist only for the time limit type and stay null for the others.
     */
    private SeekBar durationSeekBar;

    private TextView limitedTimeText;

    /**
     * Set only for the file name type; the Cancel button checks it before hiding the keyboard.
     */
    private EditText fileNameEdit;

    private OnInputListener listener;

    /**
     * Defaults to 0 when the argument is missing, which matches no type; the layout path then runs
     * and setupContent wires nothing.
     */
    private int dialogType;

    /**
     * 0 keeps whatever title text the inflated layout already has.
     */
    private int titleResId;

    private int layoutResId;

    public static MultiTypeDialog newInstance(int title, int layoutId, int dialogType) {
        Bundle args = new Bundle();
        args.putInt("com.dallavan.keys.TITLE", title);
        args.putInt("com.dallavan.keys.LAYOUT_ID", layoutId);
        args.putInt("com.dallavan.keys.DIALOG_TYPE", dialogType);
        MultiTypeDialog dialog = new MultiTypeDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Leaves title and layout at 0, so only the timer type can be built from this factory.
     */
    public static MultiTypeDialog newInstanceOfType(int dialogType) {
        Bundle args = new Bundle();
        args.putInt("com.dallavan.keys.DIALOG_TYPE", dialogType);
        MultiTypeDialog dialog = new MultiTypeDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppUtils.getPreferences(getActivity());
        Bundle args = getArguments();
        titleResId = args.getInt("com.dallavan.keys.TITLE", 0);
        layoutResId = args.getInt("com.dallavan.keys.LAYOUT_ID", 0);
        dialogType = args.getInt("com.dallavan.keys.DIALOG_TYPE", 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Checked here rather than in onCreate; showMessage depends on it being set before any
        // button is pressed.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The timer gets no OK or Cancel buttons; the picker's own confirm and cancel callbacks
        // close it.
        if (dialogType == TYPE_TIMER) {
            // Create SublimePicker for timer
            SublimePicker sublimePicker = createTimePicker();
            builder.setView(sublimePicker);
        } else {
            // Create default dialog with title bar and custom content
            View dialogView = getActivity().getLayoutInflater().inflate(layoutResId, null);
            TextView tvTitle = dialogView.findViewById(R.id.text_title);
            // The layout must contain a text_title view, because it is looked up without a check.
            if (titleResId != 0) {
                tvTitle.setText(titleResId);
            }
            setupContent(dialogView);
            builder.setView(dialogView)
                    .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onPositiveClick(dialog);
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The keyboard forced up for a file name goes down with the dialog.
                            if (fileNameEdit != null) {
                                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(fileNameEdit.getWindowToken(), 0);
                            }
                            // OK needs no explicit dismiss of this kind, because onPositiveClick
                            // dismisses for each type it handles.
                            dialog.dismiss();
                        }
                    });
        }
        return builder.create();
    }

    /**
     * Create SublimePicker for timer setup
     */
    private SublimePicker createTimePicker() {
        SublimePicker sublimePicker = new SublimePicker(getActivity());
        SublimeOptions options = new SublimeOptions();
        options.setDisplayOptions(2);
        options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
        sublimePicker.initializePicker(options, new SublimeListener() {
            @Override
            public void onDateTimeRecurrenceSet(SublimePicker sublimePicker, SelectedDate selectedDate, int hourOfDay, int minute,
                          SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
                // The chosen time is built on today's date with seconds zeroed and compared with
                // now, so only a time later today is accepted. At 14:30, choosing 09:00 shows the
                // error toast and leaves the picker open instead of scheduling for tomorrow.
                Calendar calendar = Calendar.getInstance();
                Calendar chosenCalendar = Calendar.getInstance();
                chosenCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                chosenCalendar.set(Calendar.MINUTE, minute);
                chosenCalendar.set(Calendar.SECOND, 0);

                if (calendar.before(chosenCalendar)) {
                    Alarm.setAlarm(getActivity(), chosenCalendar.getTimeInMillis());
                    // Pads each part to two digits, so 9 hours and 5 minutes gives "09:05".
                    final String timerStr = (hourOfDay < 10 ? ("0" + hourOfDay) : ("" + hourOfDay)) +
                            ":" + (minute < 10 ? ("0" + minute) : ("" + minute));

                    // Stores the displayed text, not the millisecond time passed to the alarm.
                    prefs.edit().putString("com.dallavan.keys.TIMER", timerStr).apply();

                    showMessage(getString(R.string.msg_timer_success, timerStr));

                    dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.msg_timer_error,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled() {
                dismiss();
            }
        });
        return sublimePicker;
    }

    /**
     * Must be set before OK for the file name type; without a listener, OK neither reads the name
     * nor hides the keyboard.
     */
    public void setListener(OnInputListener inputListener) {
        listener = inputListener;
    }

    private void setupContent(View dialogView) {
        switch (dialogType) {
            case TYPE_LIMITED_TIME:
                setupLimitedTimeView(dialogView);
                break;
            case TYPE_FILE_NAME:
                fileNameEdit = dialogView.findViewById(R.id.edit_text);
                InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard up for name entry; OK with a listener, or Cancel, hides it again.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                break;
        }
    }

    private void onPositiveClick(DialogInterface dialog) {
        switch (dialogType) {
            case TYPE_LIMITED_TIME:
                // Progress is in minutes from 0 to 300 and is stored in seconds, so 90 becomes
                // 5400. Both branches store the same value and differ only in the message, zero
                // meaning no limit message.
                final int time = durationSeekBar.getProgress();
                if (time > 0) {
                    prefs.edit()
                            .putInt("com.dallavan.keys.PREF_LIMITED_TIME", time * 60) // convert to seconds
                            .apply();
                    // The minute count both picks the plural form and fills its placeholder.
                    showMessage(getResources().getQuantityString(R.plurals.msg_limited_time, time, time));
                } else {
                    prefs.edit()
                            .putInt("com.dallavan.keys.PREF_LIMITED_TIME", time * 60) // convert to seconds
                            .apply();
                    showMessage(getString(R.string.msg_limited_time_zero));
                }
                dialog.dismiss();
                break;
            case TYPE_FILE_NAME:
                if (listener != null) {
                    String fileName = fileNameEdit.getText().toString().trim();
                    // An empty or blank name shows a toast and skips the listener, yet the dialog
                    // still closes.
                    if ("".equals(fileName)) {
                        Toast.makeText(getActivity(), R.string.msg_file_name_empty,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        listener.onInput(fileName);
                    }

                    InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(fileNameEdit.getWindowToken(), 0);
                    dialog.dismiss();
                }
                break;
        }
    }

    /**
     * Routes text to MainActivity's own message display when it hosts this dialog, otherwise a
     * long toast.
     */
    private void showMessage(String message) {
        if (mainActivity != null) {
            mainActivity.showMessage(message);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    private void setupLimitedTimeView(View dialogView) {
        limitedTimeText = dialogView.findViewById(R.id.text_limited_time);
        durationSeekBar = dialogView.findViewById(R.id.seek_bar_duration);

        // Stored seconds are divided back to minutes, so 5400 gives 90; any leftover seconds are
        // dropped by the integer division.
        int initialTime = prefs.getInt("com.dallavan.keys.PREF_LIMITED_TIME", 0) / 60; // convert to minutes
        limitedTimeText.setText(getResources().getQuantityString(R.plurals.limited_time, initialTime, initialTime));

        // The seek bar, like the buttons below, covers 0 to 300 minutes.
        durationSeekBar.setMax(300); // Maximum of 5 hours (in minutes)
        durationSeekBar.setProgress(initialTime);
        // Keeps the label in step with the bar while the user drags it.
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                limitedTimeText.setText(getResources().getQuantityString(R.plurals.limited_time, progress, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /* Do nothing */ }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /* Do nothing */ }
        });

        // Both buttons reach onClick below, which steps the bar by one minute.
        dialogView.findViewById(R.id.btn_increase).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_decrease).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_decrease:
                // Decrease stops at 0 and increase stops at 300, matching the bar's range; at
                // either end the click does nothing.
                int time = durationSeekBar.getProgress();
                if (time > 0) {
                    durationSeekBar.setProgress(--time);
                    limitedTimeText.setText(getResources().getQuantityString(R.plurals.limited_time, time, time));
                }
                break;
            case R.id.btn_increase:
                time = durationSeekBar.getProgress();
                if (time < 300) {
                    durationSeekBar.setProgress(++time);
                    limitedTimeText.setText(getResources().getQuantityString(R.plurals.limited_time, time, time));
                }
                break;
        }
    }
}
