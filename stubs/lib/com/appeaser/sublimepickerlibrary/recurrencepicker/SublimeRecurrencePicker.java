/*
 * Stand-in for com.appeaser:sublimepickerlibrary (not served): how a chosen time repeats. This
 * stand-in never repeats one.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {
    public enum RecurrenceOption {
        /**
         * The library's enum has more options, such as DAILY.
         */
        DOES_NOT_REPEAT
    }
}
