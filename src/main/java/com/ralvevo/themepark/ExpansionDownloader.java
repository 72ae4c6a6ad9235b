/*
 * Runs the expansion-file check once on the main thread, building its components from the device's
 * ANDROID_ID, the package name and ExpansionManager.salt, and collects the result through a
 * DownloadStatusListener.
 */
package com.ralvevo.themepark;

import android.content.Context;
import android.provider.Settings;

/**
 * Check task posted once by ExpansionManager. Its fields stay null until run, so getStatus reports
 * 0 and disconnect has no checker to release.
 */
final class ExpansionDownloader implements Runnable {

    final Context context;
    DownloadStatusListener statusListener = null;
    com.google.a.b.a.j downloadService = null;
    /**
     * Read by ExpansionManager after status 256 to get the file name, size and URL for the
     * download thread.
     */
    com.google.a.b.a.b downloadManager = null;

    public ExpansionDownloader(final Context ctx) {
        context = ctx;
    }
    
    /**
     * Called in the main thread.
     */
    @Override
    public void run() {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final com.google.a.b.a.a obfuscator = new com.google.a.b.a.a(ExpansionManager.salt, context.getPackageName(), androidId);
        downloadManager = new com.google.a.b.a.b(context, obfuscator);
        downloadManager.a();
        statusListener = new DownloadStatusListener(downloadManager);
        downloadService = new com.google.a.b.a.j(
                context,
                downloadManager,
                "YOUR_BASE64_LICENSE_PUBLIC_KEY");
        downloadService.a(statusListener);
    }
    
    /**
     * Returns 0 until run has created the listener and that listener has received a result.
     */
    public int getStatus() {
        return statusListener != null ? statusListener.status : 0;
    }
    
    public void disconnect() {
        if (downloadService != null) {
            downloadService.a();
        }
    }
}
