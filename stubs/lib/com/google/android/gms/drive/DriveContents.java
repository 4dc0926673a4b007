/*
 * Stand-in for Google Drive (a server, not rebuilt here): the bytes of a file, read from an opened
 * file or written for a file to be created.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final InputStream input;
    final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(InputStream input) {
        this.input = input;
    }

    /**
     * Gives null for new contents, where Drive throws IllegalStateException for contents not
     * opened for reading.
     */
    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return written;
    }
}
