package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void appResourcesAreWired() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("Hello, [fb_name]!", res.getString(R.string.greeting_facebook_user));
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ui_main_button_play);
        assertNotNull(bitmap);
        assertEquals(0xff, bitmap.getPixel(1, 1) >>> 24);
        assertEquals(0x7f050080, R.raw.sound_popup);
    }
}
