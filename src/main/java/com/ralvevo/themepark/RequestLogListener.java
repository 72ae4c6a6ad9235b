package com.ralvevo.themepark;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Facebook request listener that hands completed responses to the activity and logs failures.
 */
final class RequestLogListener implements com.a.a.c {
    final ActivityMain activity;

    RequestLogListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public final void a(String response, final Object state) {
        // Responses are passed on only when state is a RequestState. Any other state is dropped
        // without a log.
        if (state instanceof RequestState) {
            activity.onRequestFinished(response, (RequestState) state);
        }
    }

    @Override
    public final void a(IOException e) {
        // Failures are only logged, and the activity is not notified. FileNotFoundException uses
        // the same label as IOException.
        Log.d("ThemePark", "RequestListener. onIOException. " + e.toString());
    }

    @Override
    public final void a(FileNotFoundException e) {
        Log.d("ThemePark", "RequestListener. onIOException. " + e.toString());
    }

    @Override
    public final void a(MalformedURLException e) {
        Log.d("ThemePark", "RequestListener. onMalformedURLException. " + e.toString());
    }

    @Override
    public final void a(com.a.a.i e) {
        Log.d("ThemePark", "RequestListener. onFacebookError. " + e.toString());
    }
}
