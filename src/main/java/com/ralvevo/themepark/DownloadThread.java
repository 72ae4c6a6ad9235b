/*
 * Downloads one file over HTTP on its own thread, resuming from a partial file, then renames it
 * into place. run repeats downloadToFile until stopRequested is set or the byte count reaches
 * fileSize, then renames the temp file and sets complete, or reports an invalid file. fileSize,
 * downloadUrl, fileName and directory must be set before start, and statusMessage and complete are
 * polled from another thread.
 */
package com.ralvevo.themepark;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

final class DownloadThread extends Thread {

    public volatile boolean stopRequested = false;
    public volatile boolean complete = false;
    public long fileSize = 0;
    public String downloadUrl = null;
    public String fileName = null;
    public String directory = null;
    public volatile String statusMessage = "";
    /**
     * Bytes held in the temp file, seeded from its length so an interrupted download resumes where
     * it stopped.
     */
    private long bytesDownloaded = 0;

    DownloadThread() {}

    @Override
    public void run() {
        bytesDownloaded = 0;
        final File downDir = new File(directory);
        downDir.mkdir();
        // This local shadows the fileName field: data goes to directory plus "temp", and the field
        // names the final file.
        final String fileName = directory + "temp";
        final File downloadFile = new File(fileName);
        if (downloadFile.exists()) {
            bytesDownloaded = downloadFile.length();
        }
        while (!stopRequested && bytesDownloaded < fileSize) {
            downloadToFile(fileName);
        }
        statusMessage = ExpansionManager.statusFileChecking;
        final File resultFile = new File(fileName);
        // The rename happens only on an exact size match; a stop that leaves fewer bytes keeps the
        // temp file for a later resume.
        if (bytesDownloaded == fileSize &&
                resultFile.exists()) {
            if (resultFile.renameTo(new File(directory + this.fileName))) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                complete = true;
            }
        }
        if (!complete) {
            statusMessage = ExpansionManager.statusInvalidFile;
            // A file longer than fileSize is deleted so the next run starts from zero; a shorter
            // one is kept.
            if (bytesDownloaded > fileSize &&
                    resultFile.exists()) {
                resultFile.delete();
            }
        }
    }

    private void downloadToFile(final String fileName) {
        final HttpClient httpClient = new DefaultHttpClient();
        final BasicHttpContext httpContext = new BasicHttpContext();
        final HttpGet httpGet = new HttpGet();
        httpGet.setURI(URI.create(downloadUrl));

        statusMessage = ExpansionManager.statusConnecting;
        InputStream inStream = null;
        try {
            // Resumes from the current offset, for example "bytes=1048576-" after 1 MiB.
            if (bytesDownloaded > 0) {
                httpGet.addHeader("Range", "bytes=" + bytesDownloaded + "-");
            }
            final HttpResponse response = httpClient.execute(httpGet, httpContext);
            if (response != null) {
                final HttpEntity entity = response.getEntity();
                final int status = response.getStatusLine().getStatusCode();
                // A 200 means the whole file is being sent, so the count restarts and the file is
                // overwritten rather than appended.
                if (status == HttpStatus.SC_OK) {
                    bytesDownloaded = 0;
                }
                // A 206 is accepted only for a ranged request; any other status leaves inStream
                // null and this attempt writes nothing.
                if (entity != null && (status == HttpStatus.SC_OK ||
                        (status == HttpStatus.SC_PARTIAL_CONTENT && bytesDownloaded > 0))) {
                    inStream = entity.getContent();
                }
            }
        } catch (IOException e) {
            Log.e("ThemePark", "runDownload. " + e.toString());
        } catch (OutOfMemoryError e) {
            Log.e("ThemePark", "runDownload. " + e.toString());
        }

        if (!stopRequested &&
                inStream != null) {
            try {
                final FileOutputStream outStream =
                    new FileOutputStream(fileName, bytesDownloaded > 0);
                try {
                    final byte buf[] = new byte[4096];
                    int bytesRead;
                    long prevUpdateTime = 0;
                    while (!stopRequested &&
                            (bytesRead = inStream.read(buf)) > 0) {
                        outStream.write(buf, 0, bytesRead);
                        bytesDownloaded += bytesRead;
                        final long currentUpdateTime = System.currentTimeMillis();
                        // Limits status updates to one per 200 ms; for example 5767168 of 10485760
                        // bytes shows "5.50MB / 10.00MB".
                        if (currentUpdateTime - prevUpdateTime > 200) {
                            statusMessage = ExpansionManager.statusDownloading.replace(
                                    "[progress]",
                                    String.format("%.02fMB / %.02fMB",
                                        (float)bytesDownloaded / (1024.0f * 1024.0f),
                                        (float)fileSize / (1024.0f * 1024.0f)));
                            prevUpdateTime = currentUpdateTime;
                        }
                    }
                } finally {
                    ParkUtils.syncAndClose(outStream);
                }
            } catch (IOException e) {
                Log.e("ThemePark", "runDownload. " + e.toString());
            }
        }
        // Runs after each attempt, including ones where the request failed or no stream was
        // opened.
        httpClient.getConnectionManager().shutdown();
    }
}
