/*
 * Builds each popup dialog on a live activity, shows it, clicks the view tagged "ok" if the layout
 * has one, cancels it, and compares the events recorded in order. The ParserCallback and the click
 * listener both append to the one `calls` list, so a click and the callback that cancel triggers
 * can be checked together. `showAndCancel` clears that list first, so each assertion sees only one
 * dialog. Cancelling reports "cancel" for some dialogs and "close" for others.
 */
package com.cynetix.iap.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cynetix.iap.gui.parser.ItemList;
import com.cynetix.iap.gui.parser.ParserCallback;
import com.cynetix.iap.util.Density;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PopupDialogsTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Each callback method appends a fixed word, so the order of callbacks can be compared as a
     * plain list.
     */
    private final ParserCallback callback = new ParserCallback() {
        public void onCancel() { calls.add("cancel"); }
        public void onClose() { calls.add("close"); }
        public void onConfirm() { calls.add("confirm"); }
    };
    /**
     * The recorded text carries the clicked view's tag, so "click ok" means the view tagged "ok"
     * fired.
     */
    private final View.OnClickListener clicks = v -> calls.add("click " + v.getTag());

    /** Shows the built popup, presses its OK button, then cancels it; returns what the callback heard. */
    private List<String> showAndCancel(Dialog dialog) {
        calls.clear();
        dialog.show();
        // Found by tag anywhere in the window; null when the layout has no "ok" view, and then no
        // click is recorded.
        View ok = dialog.getWindow().getDecorView().findViewWithTag("ok");
        if (ok != null) {
            ok.performClick();
        }
        dialog.cancel();
        // Dialog cancel and dismiss listeners arrive as messages on the main looper, so idling
        // runs them before the list is copied.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied because `calls` is cleared by the next call.
        return new ArrayList<>(calls);
    }

    @Test
    public void eachPopupOpensFromItsFileAndCancelReachesTheCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same scale value is passed to every builder that takes one.
        int pixel = Density.scale(activity);

        CultureLoginDialog culture = new CultureLoginDialog(activity, 0, callback);
        culture.showCultureLogin(clicks, pixel);
        // This dialog reports "cancel" on cancel, while the next three report "close".
        assertEquals(List.of("click ok", "cancel"), showAndCancel(culture));
        assertTrue(culture.getWindow().getDecorView().findViewWithTag("password") instanceof EditText);

        DotoriSmsDialog dotori = new DotoriSmsDialog(activity, 0, callback);
        dotori.showDotoriSmsAuth(clicks, pixel);
        assertEquals(List.of("click ok", "close"), showAndCancel(dotori));

        OtpPopupDialog otp = new OtpPopupDialog(activity, 0, callback);
        otp.showOtpPopup(clicks, pixel);
        assertEquals(List.of("click ok", "close"), showAndCancel(otp));

        SmsAuthDialog sms = new SmsAuthDialog(activity, callback, 0);
        sms.showAuthPopup(clicks, pixel);
        assertEquals(List.of("click ok", "close"), showAndCancel(sms));

        // Built without a click listener: OK does nothing.
        JuminNumberDialog jumin = new JuminNumberDialog(activity, 0, callback);
        jumin.showJuminNumberPopup();
        assertEquals(List.of("cancel"), showAndCancel(jumin));

        XmlDialogA xml = new XmlDialogA(activity, 0, callback);
        // A platform layout with no view tagged "ok", so only the cancel is heard.
        xml.loadLayout(android.R.layout.simple_list_item_1, null);
        assertEquals(List.of("cancel"), showAndCancel(xml));

        // The permission popup has no cancel callback.
        assertEquals(List.of(), showAndCancel(new PermissionDialog(activity, new ItemList(), 0)));
    }
}
