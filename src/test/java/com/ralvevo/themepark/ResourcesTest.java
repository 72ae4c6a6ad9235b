/*
 * Checks under Robolectric that the app's resources resolve: a string, a decoded bitmap's width
 * and opacity, and a raw resource id.
 */
package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appResourcesAreWired() {
        ApplicationMain app = (ApplicationMain) RuntimeEnvironment.getApplication();
        assertEquals("Hello, [fb_name]!", app.getResources().getString(R.string.greeting_facebook_user));
        // Sources count as 320 dpi: 160 x 2.0 keeps the drawable's own 150 px width.
        Bitmap bitmap = app.createBitmapFromResource(R.drawable.ui_main_button_play, 160, 2f);
        assertEquals(150, bitmap.getWidth());
        // The top byte of an ARGB pixel is alpha; 0xff means the decoded pixel is fully opaque.
        assertEquals(0xff, bitmap.getPixel(1, 1) >>> 24);
        // Pins the generated id of the raw sound resource to a fixed value.
        assertEquals(0x7f050080, R.raw.sound_popup);
    }
}
