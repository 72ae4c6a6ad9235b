package com.cynetix.lguiab.manager.gui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog shown while a payment request is under way.
 */
public final class DialogHelper {
    private static ProgressDialog progress = null;

    public static void showProgress(Context context, String title, String message) {
        progress = ProgressDialog.show(context, title, message);
    }

    public static void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
