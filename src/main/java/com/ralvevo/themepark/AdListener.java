/*
 * Copies ad callbacks into the owning AdManager's adLoaded flag: a() sets it and b() clears it.
 */
package com.ralvevo.themepark;

import com.google.ads.c_2;

final class AdListener implements c_2 {

    final AdManager adManager;

    AdListener(AdManager _adManager) {
        adManager = _adManager;
    }

    @Override
    public void b() {
        adManager.adLoaded = false;
    }

    @Override
    public void a() {
        adManager.adLoaded = true;
    }
}
