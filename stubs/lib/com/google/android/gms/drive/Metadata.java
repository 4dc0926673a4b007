/*
 * Stand-in for Google Drive (a server, not rebuilt here): an item's title and MIME type.
 */
package com.google.android.gms.drive;

public class Metadata {
    private final String title;
    private final String mimeType;

    Metadata(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }
}
