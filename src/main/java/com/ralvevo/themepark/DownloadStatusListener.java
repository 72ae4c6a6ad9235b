/*
 * Keeps the latest check result in status, which ExpansionDownloader.getStatus reads, with 0
 * meaning nothing reported yet. Before storing, a(...) calls downloader.a(i) for every i below
 * downloader.b().
 */
package com.ralvevo.themepark;

final class DownloadStatusListener implements com.google.a.b.a.n {

    int status = 0;
    private com.google.a.b.a.b downloader = null;

    public DownloadStatusListener(final com.google.a.b.a.b dm) {
        downloader = dm;
    }

    @Override
    public void a(final int dsStatus) {
        final int downloadsCount = downloader.b();
        if (downloadsCount != 0) {
            for (int i = 0; i < downloadsCount; i++) {
                downloader.a(i);
            }
        }
        status = dsStatus;
    }

    @Override
    public void b(final int dsStatus) {
        status = dsStatus;
    }

    @Override
    public void c(final int reason) {
        // error codes are reported above 10000
        status = reason + 10000;
    }
}
