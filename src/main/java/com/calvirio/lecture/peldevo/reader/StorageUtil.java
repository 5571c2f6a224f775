package com.calvirio.lecture.peldevo.reader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders of the shared external storage used by the reader: the book storage folder (side-loaded,
 * fulfilled and linked books, scanned by the import), its thumbnails folder, and the folder where
 * the reader SDK keeps its activation files.
 */
public class StorageUtil {

    /**
     * Names of the folders, as the splash screen reports them when it creates them.
     */
    private static final String BOOK_STORAGE_FOLDER = "Digital Editions";
    private static final String ACTIVATION_STORAGE_FOLDER = ".adobe-digital-editions";
    private static final String THUMBNAILS_FOLDER = "thumbnails";

    /**
     * The folders do not depend on the context, so callers without one (the history sync) may pass
     * null.
     */
    public StorageUtil(Context context) {
    }

    /**
     * True when the external storage is mounted with read and write access.
     */
    public boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true only when the folder did not exist and was created.
     */
    public boolean makeBookStorageFolder() {
        return getBookStorageFolder().mkdirs();
    }

    public boolean makeActivationStorageFolder() {
        return getActivationStorageFolder().mkdirs();
    }

    public boolean makeThumbnailsFolder() {
        return getThumbnailsFolder().mkdirs();
    }

    public File getBookStorageFolder() {
        return new File(Environment.getExternalStorageDirectory(), BOOK_STORAGE_FOLDER);
    }

    /**
     * Covers extracted from the books, inside the book storage folder.
     */
    public File getThumbnailsFolder() {
        return new File(getBookStorageFolder(), THUMBNAILS_FOLDER);
    }

    private File getActivationStorageFolder() {
        return new File(Environment.getExternalStorageDirectory(), ACTIVATION_STORAGE_FOLDER);
    }

    /**
     * Folder where the reader SDK keeps its activation files (activation.xml).
     */
    public String getXMLFileStoragePath() {
        return getActivationStorageFolder().getAbsolutePath();
    }

    /**
     * Fulfilled and downloaded books go straight into the book storage folder, where the library
     * scan (ScanUtility) finds them.
     */
    public String getFulfilledBookPath() {
        return getBookStorageFolder().getAbsolutePath();
    }
}
