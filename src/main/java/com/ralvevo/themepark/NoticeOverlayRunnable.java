/*
 * Builds a full-screen dimmed overlay holding a web page and a close image, adds it to the
 * activity's topmostLayout and records it in adLayout. The adLayout check makes it do nothing
 * while an overlay is recorded, so this path shows at most one at a time. The close image's
 * NoticeTouchListener calls removeAdView. Because it creates views, it must run on the thread that
 * owns topmostLayout.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class NoticeOverlayRunnable implements Runnable
{
    final ActivityMain activity;
    private final int width;
    private final int height;
    private final String url;

    NoticeOverlayRunnable(ActivityMain mainactivity, int width, int height, String url)
    {
        super();
        activity = mainactivity;
        this.width = width;
        this.height = height;
        this.url = url;
    }

    @Override
    public final void run()
    {
        try
        {
            if (activity.topmostLayout != null && activity.adLayout == null)
            {
                Options options = new Options();
                // The close image is treated as 320 dpi and scaled to 240 dpi times
                // uiManager.scale; with scale 2.0 the target is 480, so the bitmap is drawn at 1.5
                // times its source size.
                options.inScaled = true;
                options.inDensity = DisplayMetrics.DENSITY_XHIGH;
                options.inTargetDensity = (int)((float)DisplayMetrics.DENSITY_HIGH * activity.uiManager.scale);
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ui_notice_android_close, options);
                RelativeLayout frame = new RelativeLayout(activity);
                // -1 is MATCH_PARENT, so the frame covers the whole parent.
                RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(-1, -1);
                layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                frame.setLayoutParams(layoutparams);
                // Alpha 0x99 (153 of 255) makes this translucent black over the game.
                frame.setBackgroundColor(0x99000000);
                ImageView imageview = new ImageView(activity);
                if (bitmap != null)
                {
                    imageview.setImageBitmap(bitmap);
                }
                // If decoding returns null, the close view gets no image and no explicit size or
                // position, but it still gets the touch listener.
                if (bitmap != null)
                {
                    layoutparams = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                    layoutparams.topMargin = (int)(2.0F * activity.uiManager.scale);
                    // Half the spare width lines the close image up with the right edge of the
                    // horizontally centred web view in a frame surfaceWidth wide; a 1280 surface
                    // with a 1000-wide page gives 140.
                    layoutparams.rightMargin = (activity.surfaceWidth - width) / 2;
                    layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    imageview.setLayoutParams(layoutparams);
                }
                imageview.setOnTouchListener(new NoticeTouchListener(this));
                frame.addView(imageview);
                // Initial zoom percent for setInitialScale; scaleSmall 1.5 gives 75.
                int scale = (int)(activity.uiManager.scaleSmall / 2.0F * 100.0F);
                WebView webview = new WebView(activity);
                layoutparams = new RelativeLayout.LayoutParams(width, height);
                layoutparams.topMargin = (int)(53.5F * activity.uiManager.scale);
                layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                webview.setLayoutParams(layoutparams);
                webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                webview.loadUrl(url);
                webview.setInitialScale(scale);
                frame.addView(webview);
                activity.topmostLayout.addView(frame);
                // adLayout is set only after the frame is attached, so a memory or inflation
                // failure earlier leaves it null and a later run can try again.
                activity.adLayout = frame;
            }
        }
        catch (OutOfMemoryError e)
        {
            // do nothing
        }
        catch (InflateException e)
        {
            // do nothing
        }
    }
}
