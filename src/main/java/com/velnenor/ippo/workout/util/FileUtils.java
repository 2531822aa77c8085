package com.velnenor.ippo.workout.util;

import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Provides some file related convenience functions.
 */
public class FileUtils {

    private static final int READ_FILE_BUFFER_SIZE = 4 * 1024;
    private static final String ENCODING = "UTF-8";

    /**
     * Null is ignored, so callers can pass a stream that was never opened. Close errors are only
     * logged, because this runs in finally blocks where a throw would replace the original error.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                        "Failed to close stream: " + c, e);
            }
        }
    }

    /**
     * Deletes the file or folder <code>path</code>. If <code>path</code> is a folder,
     * it's deleted along with all its content.
     * @param path The path of the file or folder that should be deleted. If this is
     *     <code>null</code>, an <code>IllegalArgumentException</code> is thrown. If
     *     <code>path</code> could not be deleted, an error is logged.
     */
    public static void deleteRecursively(String path) {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }

        File toDelete = new File(path);
        // Children are deleted first, because File.delete fails on a non-empty directory.
        // listFiles returns null if the directory cannot be listed; the delete below then fails
        // and is logged.
        if (toDelete.isDirectory()) {
            File[] files = toDelete.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursively(f.getPath());
                }
            }
        }
        // Failure, including a path that does not exist, is only logged, so callers get no signal.
        if (!toDelete.delete()) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                    "File/directory was not deleted: " + path);
        }
    }

    /**
     * Saves content to the specified file. If the file already exists, its current content
     * is overwritten. If file has not been created, this method creates it. Missing
     * directories in the path to the file are also created.
     * @param content The content to write to the file. Can not be null.
     * @param file The file to where the content should be written. Can not be null.
     * @return true if the content was written and flushed, false if an error was logged.
     */
    public static boolean writeFile(String content, File file) {
        if (content == null) {
            throw new IllegalArgumentException("content cannot be null");
        }
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }

        OutputStreamWriter osw = null;
        boolean written = false;
        try {
            File parentDirs = file.getParentFile();
            // mkdirs returns false when the directories already exist, so isDirectory separates
            // that case from a real failure. A bare file name with no parent is refused rather
            // than written relative to the working directory.
            if (parentDirs == null
                    || (!parentDirs.mkdirs()
                    && !parentDirs.isDirectory())) {
                throw new IOException("Failed to create directories for " + file);
            }
            // Opening the stream truncates existing content. Errors are logged and the result is
            // false.
            osw = new OutputStreamWriter(new FileOutputStream(file), ENCODING);
            osw.write(content);
            // Closing also flushes the writer's buffer, so a failed flush is an error too.
            osw.close();
            written = true;
        } catch (FileNotFoundException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                    "Failed to open file for saving.", e);
        } catch (IOException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                    "Failed to open file for saving.", e);
        } finally {
            FileUtils.closeQuietly(osw);
        }
        return written;
    }

    /**
     * Reads content from the specified file.
     * @param file The file that contains the data to be read. Can not be null.
     * @return The read content as a String. This will be empty if the specified
     *     file is empty. If data could not be read (e.g. due to a missing file
     *     or permissions problems), this return value is null.
     */
    public static String readFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }

        InputStreamReader isr = null;
        // Stays null on any open or read error, which is how callers tell a failure from an empty
        // file.
        String content = null;
        try {
            StringBuilder sb = new StringBuilder();
            isr = new InputStreamReader(new FileInputStream(file), ENCODING);
            char[] buffer = new char[READ_FILE_BUFFER_SIZE];
            int nrOfCharsRead;
            // Each read may fill only part of the buffer, so only the first nrOfCharsRead chars
            // are appended.
            while ((nrOfCharsRead = isr.read(buffer)) != -1) {
                sb.append(buffer, 0, nrOfCharsRead);
            }
            content = sb.toString();
        } catch (FileNotFoundException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                    "Failed to open file for loading.", e);
        } catch (IOException e) {
            FitnessLog.log(FitnessLog.Level.ERROR, "SonyFitness(WorkoutService)",
                    "Failed to open file for loading.", e);
        } finally {
            FileUtils.closeQuietly(isr);
        }

        return content;
    }

    /**
     * Check if file represented by URI exists
     * @param uri URI of file
     * @return true if exists and false otherwise
     */
    public static boolean fileExist(Uri uri) {
        // A URI without a path is reported as not existing.
        if (uri != null && uri.getPath() != null) {
            File f = new File(uri.getPath());
            return f.exists();
        }
        return false;
    }
}
