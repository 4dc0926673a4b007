/*
 * Stand-in for Google Drive (a server, not rebuilt here): names an item by its resource id, its
 * path below the Drive folder ("" for the root). See Drive for where the files are kept.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String encodeToString() {
        // The resource id follows the prefix as plain text here, where Drive puts its own encoding
        // of the id after it.
        return PREFIX + resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        if (!encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an encoded DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    DriveId child(String title) {
        return new DriveId(resourceId.isEmpty() ? title : resourceId + "/" + title);
    }

    File file() {
        return new File(root(), resourceId);
    }

    String title() {
        return file().getName();
    }

    String mimeType() throws IOException {
        if (file().isDirectory()) {
            return FOLDER_MIME_TYPE;
        }
        return mimeTypes().getProperty(resourceId, "application/octet-stream");
    }

    void setMimeType(String mimeType) throws IOException {
        Properties types = mimeTypes();
        types.setProperty(resourceId, mimeType);
        try (OutputStream out = new FileOutputStream(new File(root(), ".mimetypes"))) {
            types.store(out, null);
        }
    }

    private static Properties mimeTypes() throws IOException {
        Properties types = new Properties();
        File file = new File(root(), ".mimetypes");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                types.load(in);
            }
        }
        return types;
    }

    private static File root() {
        File root = new File(System.getProperty("gms.drive.root",
                new File(System.getProperty("java.io.tmpdir"), "drive").getPath()));
        root.mkdirs();
        return root;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
