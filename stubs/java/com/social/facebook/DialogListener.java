// Stand-in for the Facebook Android SDK's Facebook.DialogListener.
package com.social.facebook;

import android.os.Bundle;

public interface DialogListener {

	void onComplete(Bundle values);

	void onFacebookError(FacebookError e);

	void onError(DialogError e);

	void onCancel();
}
