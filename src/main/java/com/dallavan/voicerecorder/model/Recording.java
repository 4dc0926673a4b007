/*
 * Describes one recording file for a list: duration, date, size, path and extension, plus selected
 * and pinned flags. Ordering uses a static sort field and sort order that every instance shares.
 * Those must be set before sorting, and they change every comparison made afterwards. Size is
 * reported in KB or MB, rounded to two decimals.
 */
package com.dallavan.voicerecorder.model;

import android.support.annotation.NonNull;

import com.dallavan.voicerecorder.core.AppUtils;

public class Recording implements Comparable {

    private long duration;
    private long date;
    private String name;
    private String extension;
    private long size;
    private String path;
    private boolean selected;

    @Override
    public int compareTo(@NonNull Object o) {
        // Comparing with anything other than a Recording throws ClassCastException.
        return compareWith((Recording) o);
    }

    public Recording() {
    }

    public Recording(String name, long duration, long size, String path, long date) {
        this.duration = duration;
        this.size = size;
        this.path = path;
        this.date = date;
        // The extension keeps its dot and is taken from the last ".". A path without a dot makes
        // lastIndexOf return -1, and substring then throws.
        this.extension = this.path.substring(this.path.lastIndexOf("."));
        // The name arrives without an extension. For example, "memo" with path "/a/memo.m4a"
        // becomes "memo.m4a".
        this.name = name + extension;
        this.selected = false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormattedDuration() {
        return AppUtils.formatDuration(duration);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getSizeText() {

        // For example, 1,572,864 bytes is 1536 KB, and 1536 / 1024 = 1.5 ≥ 1, giving "1.5 MB".
        // 512,000 bytes is 500.0 KB, below 1 MB, giving "500.0 KB".
        double sizeDouble = size / 1024.;
        if ((sizeDouble / 1024.) >= 1.) {
            sizeDouble /= 1024.;
            return roundTwoDecimals(sizeDouble) + " MB";
        }
        return roundTwoDecimals(sizeDouble) + " KB";
    }

    public void setSize(long size) {
        this.size = size;
    }

    private double roundTwoDecimals(double d) {
        // Math.round returns a long, and dividing by 100. turns it back into a double. For
        // example, 1.2345 → 123.45 → 123 → 1.23.
        return Math.round(d * 100.) / 100.;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getExtension() {
        return this.extension;
    }

    private boolean pinned;

    // Sort field: 0 name, 1 size, 2 date, 3 extension; sort order 0 is ascending.
    public int compareWith(@NonNull Recording another) {
        // Names compare case-insensitively, while extensions compare case-sensitively. An unknown
        // field makes all recordings equal.
        switch (sortField) {
            case 0:
                if (sortOrder == 0) {
                    return this.name.toLowerCase().compareTo(another.name.toLowerCase());
                } else {
                    return another.name.toLowerCase().compareTo(this.name.toLowerCase());
                }
            case 1:
                if (sortOrder == 0) {
                    return Long.compare(size, another.size);
                } else {
                    return Long.compare(another.size, size);
                }
            case 2:
                if (sortOrder == 0) {
                    return Long.compare(date, another.date);
                } else {
                    return Long.compare(another.date, date);
                }
            case 3:
                if (sortOrder == 0) {
                    return extension.compareTo(another.extension);
                } else {
                    return another.extension.compareTo(extension);
                }
            default:
                return 0;
        }
    }

    /**
     * Static, so one setting governs sorting for all lists of recordings in the process.
     */
    private static int sortField = 0;
    private static int sortOrder = 0;

    public static void setSortField(int field) {
        sortField = field;
    }

    public static void setSortOrder(int order) {
        sortOrder = order;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
