/*
 * Exports a capture of the game world on a separate thread. run asks the FieldEditScene for a
 * bitmap, passing this object as the progress handler, then writes the bitmap as a PNG under DCIM
 * on external storage and requests a media rescan. The UI thread polls finished and status, then
 * reads getResultMessage. hitTest reports the percentage done and returns false once the thread is
 * interrupted, which is how a cancel reaches the capture.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

final class ScreenshotThread extends Thread implements PointerHandler {
    private ActivityMain activity = null;
    private FieldEditScene source = null;
    /**
     * Volatile so the polling UI thread sees updates made here.
     */
    volatile boolean finished = false;
    volatile String status = "";
    private String resultMessage = "";

    public ScreenshotThread(ActivityMain activity, FieldEditScene source) {
        this.activity = activity;
        this.source = source;
    }

    public final String getResultMessage() {
        return this.resultMessage;
    }

    @Override
    public final void run() {
        status = "Allocating Memory(RAM)...";
        // The failure text is set first, so an exception or an early interrupt leaves it as the
        // result.
        resultMessage = "World Screen Shot Failed.";

        try {
            Bitmap bitmap = source.captureWorldImage(this);

            if (bitmap != null) {
                status = "Saving to Memory Card...";

                // The timestamp gives each export its own file name.
                String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
                File outFile = new File(Environment.getExternalStorageDirectory(), "DCIM/PuccaThemePark/WorldScreenShot_" + timeStr + ".png");

                File dir = outFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(outFile);
                // PNG is lossless, so the quality argument of 0 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                ParkUtils.syncAndClose(fos);
                bitmap.recycle();

                activity.requestMediaRescan();

                resultMessage = "World Screen Shot Finished.";
            } else {
                resultMessage = "Insufficient Memory(RAM) to Save.";
            }

            // Delays finished by two seconds; an interrupt during this wait jumps straight to
            // setting finished.
            Thread.sleep(2000);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that the exception cleared, so isEnabled reports false
            // afterwards.
            this.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        finished = true;
    }

    @Override
    public final boolean isEnabled() {
        return !isInterrupted();
    }

    @Override
    public final boolean hitTest(int current, int total) {
        // For example, current 3 of total 4 shows "Exporting... 75%".
        status = "Exporting... " + (int) ((float) current / total * 100f) + "%";
        return isEnabled();
    }
}
