/*
 * Receives completion and error callbacks from a social-network request. Completed responses whose
 * state is a RequestState go to ActivityMain.onFriendListReceived along with the owning activity.
 * Each kind of error is only written to the debug log under the "ThemePark" tag.
 */
package com.ralvevo.themepark;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Facebook request listener that hands completed responses to the activity and logs failures.
 */
final class RequestLogListener implements com.social.facebook.RequestListener {
    final ActivityMain activity;

    RequestLogListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(String response, final Object state) {
        // A null state or a state of any other type drops the response silently.
        if (state instanceof RequestState) {
            ActivityMain.onFriendListReceived(activity, response, (RequestState) state);
        }
    }

    @Override
    public final void onIOException(IOException e) {
        // Errors are not forwarded, so the activity receives no callback when a request fails.
        Log.d("ThemePark", "RequestListener. onIOException. " + e.toString());
    }

    @Override
    public final void onFileNotFoundException(FileNotFoundException e) {
        Log.d("ThemePark", "RequestListener. onIOException. " + e.toString());
    }

    @Override
    public final void onMalformedURLException(MalformedURLException e) {
        Log.d("ThemePark", "RequestListener. onMalformedURLException. " + e.toString());
    }

    @Override
    public final void onFacebookError(com.social.facebook.FacebookError e) {
        Log.d("ThemePark", "RequestListener. onFacebookError. " + e.toString());
    }
}
