// Stand-in for the AdMob SDK's AdView (com.google.ads.AdView): no ad network, so no ad is ever received.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	private c_2 listener = null;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Load an ad: with no network behind it every request fails.
	public void a(d request) {
		if (listener != null) {
			listener.b();
		}
	}

	// Set the ad listener; null unbinds it.
	public void a(c_2 adListener) {
		listener = adListener;
	}

	// Stop loading: nothing is loading.
	public void d() {
	}
}
