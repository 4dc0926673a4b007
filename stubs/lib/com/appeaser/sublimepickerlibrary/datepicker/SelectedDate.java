/*
 * Stand-in for com.appeaser:sublimepickerlibrary (not served): a date chosen in the picker. This
 * stand-in picks times only, so none is ever chosen.
 */
package com.appeaser.sublimepickerlibrary.datepicker;

/**
 * Empty here; the library's class holds the chosen dates.
 */
public class SelectedDate {
}
