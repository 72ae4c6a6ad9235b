/*
 * Binds the AdView found inside the game-mode ad frame to an AdListener and controls when that
 * view is asked for an ad and when it is handed out for drawing. attach must come before updateAd
 * and getAdView, which do nothing or return null while no view is bound, and detach unbinds.
 * adLoaded is written by AdListener and read here and by AdLayoutUpdater.
 */
package com.ralvevo.themepark;

import android.app.Activity;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.google.ads.c_2;

public final class AdManager {

    static boolean adsEnabled = true;
    private static long adIntervalMs = 3000;

    private Activity activity = null;
    private AdView adView = null;
    private AdListener adListener = null;
    /**
     * Set only when a request reaches the view without one of the caught errors, and cleared only
     * by createListener, so a single request is sent until createListener runs again.
     */
    private boolean adRequested = false;
    boolean adLoaded = false;
    private long lastAdTime = 0;

    public void createListener() {
        adLoaded = false;
        if (adsEnabled && adListener == null) {
            adListener = new AdListener(this);
        }
        adRequested = false;
        adLoaded = false;
    }

    public void attach(final Activity act) {
        activity = act;
        if (adListener == null)
            createListener();
        final View layout = activity.findViewById(R.id.LayoutGameModeAdFrame);
        if (layout != null &&
                layout instanceof ViewGroup &&
                adsEnabled) {
            bindAdView(layout.findViewById(R.id.AdViewAdMob));
        }
    }

    public void detach() {
        activity = null;
        if (adsEnabled) {
            bindAdView(null);
        }
    }

    public void updateAd(final boolean requestAd) {
        if (adsEnabled && adView != null) {
            if (requestAd && !adRequested) {
                final com.google.ads.d adRequest;
                adRequest = new com.google.ads.d();
                try {
                    adView.a(adRequest);
                    adRequested = true;
                } catch (NullPointerException e) {
                } catch (OutOfMemoryError e) {
                } catch (InflateException e) {}
            } else {
                adView.d();
            }
        }
    }

    /**
     * Gets an AdView for drawing or null if no ad should be shown.
     *
     * @param uptimeMillis Current time
     * @return Valid AdView or null
     */
    public View getAdView(long uptimeMillis) {
        // For example, with lastAdTime 0 and uptime 3001 the gap passes; if no ad is loaded then,
        // lastAdTime becomes 3001 and calls before uptime 6002 return null.
        if (uptimeMillis - lastAdTime > adIntervalMs) {
            if (adsEnabled &&
                    adView != null &&
                    adLoaded) {
                return adView;
            } else {
                lastAdTime = uptimeMillis;
            }
        }
        return null;
    }

    /**
     * With a listener present, a call made while a view is bound only unregisters that view and
     * clears the field; a new view is bound only by a call made while none is bound, as in detach
     * followed by attach.
     */
    private void bindAdView(final View adLayout) {
        if (adListener != null) {
            if (adView != null) {
                adView.a((c_2)null);
                adView = null;
            } else {
                if (adLayout instanceof AdView) {
                    adView = (AdView) adLayout;
                }
                if (adView != null) {
                    adView.a(adListener);
                }
            }
        }
    }
}
