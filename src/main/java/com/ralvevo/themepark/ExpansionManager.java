/*
 * Drives the expansion-resource download as a polled state machine held in two static fields. Each
 * getDownloadStatus call returns a display string: the first posts an ExpansionDownloader to the
 * main looper, later calls map its status code to a message, and status 256 passes the file
 * details to a new DownloadThread and drops the check task. From then on the thread's progress
 * text is returned until it completes. loadStatusStrings must run first, since several branches
 * use those strings.
 */
package com.ralvevo.themepark;

import android.content.res.Resources;
import android.os.Handler;

public final class ExpansionManager {
    
    /**
     * Both null means the next poll starts a new check; the transitions below set one and clear
     * the other.
     */
    private static ExpansionDownloader downloaderTask = null;
    private static DownloadThread downloadThread = null;

    private static String statusChecking = null;
    private static String statusDownloadStarted = null;
    private static String statusNotExist = null;
    private static String statusNotAllowed = null;
    private static String statusErrorFound = null;
    static String statusFileChecking = null;
    static String statusInvalidFile = null;
    static String statusConnecting = null;
    static String statusDownloading = null;

    // Salt for the license data obfuscator.
    static final byte[] salt = new byte[] {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    
    public static void loadStatusStrings(final Resources res) {
        statusChecking = res.getString(R.string.expansion_resource_info_checking);
        statusDownloadStarted = res.getString(R.string.expansion_resource_download_started);
        statusNotExist = res.getString(R.string.expansion_resource_info_not_exist);
        statusNotAllowed = res.getString(R.string.expansion_resource_not_allowed);
        statusErrorFound = res.getString(R.string.expansion_resource_error_found);
        statusFileChecking = res.getString(R.string.expansion_resource_download_file_checking);
        statusInvalidFile = res.getString(R.string.expansion_resource_invalid_download_file);
        statusConnecting = res.getString(R.string.expansion_resource_connecting);
        statusDownloading = res.getString(R.string.expansion_resource_downloading);
    }
    
    public static String getDownloadStatus(final ApplicationMain app) {
        // Each field is read once into a local, so the branches below work on one consistent pair
        // of references.
        final ExpansionDownloader dTask = downloaderTask;
        final DownloadThread dThread = downloadThread;
        String status = null;
        if (dThread != null) {
            // complete is set after the rename, at the end of run, so this join waits only for the
            // thread to return.
            if (dThread.complete) {
                try {
                    dThread.join();
                } catch (InterruptedException e) {}
                status = "Resource File Download Finished.";
            } else {
                status = dThread.statusMessage;
            }
        } else if (dTask == null) {
            downloaderTask = new ExpansionDownloader(app);
            final Handler handler = new Handler(app.getMainLooper());
            handler.post(downloaderTask);
            status = statusChecking;
        } else {
            final int downloaderStatus = dTask.getStatus();
            if (downloaderStatus == 0) {
                // no result reported yet
                status = statusChecking;
            } else if (downloaderStatus == 256) {
                // check passed: start downloading the resource file
                final com.google.a.b.a.b downloadManager = dTask.downloadManager;
                if (downloadManager != null) {
                    // Only the entry at index 0 is downloaded; with no entries the task is kept,
                    // so the next poll repeats this check and returns the same message.
                    if (downloadManager.b() > 0) {
                        final String fileDirectory = app.getExternalObbDir();
                        final DownloadThread thread = new DownloadThread();
                        thread.fileSize = downloadManager.d();
                        thread.downloadUrl = downloadManager.c();
                        thread.fileName = downloadManager.a(0);
                        thread.directory = fileDirectory;
                        thread.start();
                        downloadThread = thread;
                        dTask.disconnect();
                        downloaderTask = null;
                        status = statusDownloadStarted;
                    } else {
                        status = statusNotExist;
                    }
                } else {
                    // A missing downloadManager is reported with code 9999 in the error message.
                    status = statusErrorFound.replace("[error_code]", "9999");
                }
            } else if (downloaderStatus == 561) {
                status = statusNotAllowed;
            } else if (downloaderStatus == 291) {
                // drop the current check so that it is started again
                cancelDownload();
                status = statusChecking;
            } else {
                // Any other code, including a listener error of 10000 plus a reason, is inserted
                // into the error message.
                status = statusErrorFound.replace("[error_code]", "" + downloaderStatus);
            }
        }
        return status;
    }
    
    public static void stopDownload() {
        cancelDownload();
    }
    
    /**
     * Disconnects the check task and asks the download thread to stop, waiting at most one second;
     * the thread reference is cleared even if it is still running, and a short temp file is kept
     * for a later resume.
     */
    public static void cancelDownload() {
        final ExpansionDownloader dTask = downloaderTask;
        final DownloadThread dThread = downloadThread;
        if (dTask != null) {
            dTask.disconnect();
            downloaderTask = null;
        }
        if (dThread != null) {
            dThread.stopRequested = true;
            try {
                dThread.join(1000);
            } catch (InterruptedException e) {}
            downloadThread = null;
        }
    }
}
