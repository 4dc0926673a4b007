/*
 * Stand-in for Google Drive (a server, not rebuilt here): the chooser of a Drive item. Its
 * IntentSender carries the MIME types asked for; whoever answers it, the user's choice, returns
 * the chosen DriveId in the extra response_drive_id.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
    private static final String ACTION_OPEN = "com.google.android.gms.drive.OPEN_FILE";
    private static final String EXTRA_MIME_TYPES = "mime_types";

    private String[] mimeTypes;

    OpenFileActivityBuilder() {
    }

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_OPEN).putExtra(EXTRA_MIME_TYPES, mimeTypes);
        return PendingIntent.getActivity(client.getContext(), 0, intent, 0).getIntentSender();
    }
}
