package com.cynetix.lguiab;

/**
 * Receives the outcome of the library's tasks: onComplete on a confirmed purchase, onError on a
 * refusal or failure.
 */
public interface ResultCallback {

    void onComplete();

    void onError();
}
