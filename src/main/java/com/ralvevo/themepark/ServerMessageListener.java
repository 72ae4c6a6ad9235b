/*
 * Receives NetworkClient's response bodies, returning a status code, and its request failures.
 */
package com.ralvevo.themepark;

public interface ServerMessageListener
{
    int parseResponse(String s);

    void onFailure();
}
