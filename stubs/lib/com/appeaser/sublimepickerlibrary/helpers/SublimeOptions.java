/*
 * Stand-in for com.appeaser:sublimepickerlibrary (not served): what a SublimePicker shows. This
 * stand-in has only the time picker, so it shows that whatever is asked.
 */
package com.appeaser.sublimepickerlibrary.helpers;

public class SublimeOptions {

    public enum Picker {
        TIME_PICKER
    }

    /**
     * Ignored here; in the library it chooses the pickers shown.
     */
    public SublimeOptions setDisplayOptions(int displayOptions) {
        return this;
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        return this;
    }
}
