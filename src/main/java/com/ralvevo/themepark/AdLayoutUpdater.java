/*
 * Shows the game-mode ad frame and decides which of its two children is visible and on top: the
 * AdView when ads are enabled and the AdManager reports a loaded ad, the banner image otherwise.
 * setup must run before run, because run looks up views through the stored activity and reads the
 * stored manager's flag.
 */
package com.ralvevo.themepark;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

public final class AdLayoutUpdater implements Runnable {

    private Activity activity = null;
    private AdManager adManager = null;

    public AdLayoutUpdater() {}

    public void setup(final Activity act, final AdManager am) {
        activity = act;
        adManager = am;
    }

    @Override
    public void run() {
        final View adFrame = activity.findViewById(R.id.LayoutGameModeAdFrame);
        final View adMob = activity.findViewById(R.id.AdViewAdMob);
        final View businessAd = activity.findViewById(R.id.ImageViewBannerHouseAd);
        // Nothing changes unless the frame exists and is a RelativeLayout, since only that type is
        // cast and reordered below.
        if (adFrame != null &&
                adFrame instanceof RelativeLayout) {
            final RelativeLayout adContainer = (RelativeLayout)adFrame;
            adContainer.setVisibility(View.VISIBLE);
            if (AdManager.adsEnabled && adManager.adLoaded) {
                // Visibility is swapped only when both children are found; the front ordering
                // still follows.
                if (adMob != null && businessAd != null) {
                    adMob.setVisibility(View.VISIBLE);
                    businessAd.setVisibility(View.GONE);
                }
                adContainer.bringChildToFront(adMob);
                adContainer.invalidate();
            } else {
                if (adMob != null && businessAd != null) {
                    adMob.setVisibility(View.GONE);
                    businessAd.setVisibility(View.VISIBLE);
                }
                adContainer.bringChildToFront(businessAd);
                adContainer.invalidate();
            }
        }
    }
}
