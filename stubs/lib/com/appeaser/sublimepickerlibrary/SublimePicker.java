/*
 * Stand-in for com.appeaser:sublimepickerlibrary (not served): a time picker with OK and Cancel
 * buttons that hands the chosen hour and minute to its listener, or tells it the user cancelled.
 */
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.helpers.SublimeListener;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

public class SublimePicker extends LinearLayout {

    public SublimePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the time picker. The date is today's, so the listener gets no SelectedDate.
     */
    public void initializePicker(SublimeOptions options, final SublimeListener listener) {
        removeAllViews();
        final TimePicker timePicker = new TimePicker(getContext());
        addView(timePicker);

        LinearLayout buttons = new LinearLayout(getContext());
        Button cancel = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled();
            }
        });
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date and rule are always null here; the library passes the date from its
                // date picker and the rule from its recurrence picker.
                listener.onDateTimeRecurrenceSet(SublimePicker.this, null,
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(),
                        SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        addView(buttons);
    }
}
