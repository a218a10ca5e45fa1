package com.lordavia.media.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
    /**
     * Deletes a file, or a folder with everything it holds.
     */
    public static void delete(String path) {
        File file = new File(path);
        // listFiles gives null for a plain file or an unreadable folder, so those go straight to
        // delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
        // Children are removed first because File.delete fails on a folder that is not empty.
        // Failures are ignored.
        file.delete();
    }

    /**
     * Opens a buffered stream that replaces the file, making its folders first; null when the
     * file cannot be opened.
     */
    public static BufferedOutputStream openOutputStream(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            return new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static void moveFile(String from, String to) throws IOException {
        File target = new File(to);
        // An existing target is removed first, since renameTo is not guaranteed to replace it.
        target.delete();
        if (!new File(from).renameTo(target)) {
            throw new IOException("cannot move " + from + " to " + to);
        }
    }
}
