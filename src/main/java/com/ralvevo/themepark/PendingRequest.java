/*
 * One queued server request: url is set for a GET, or post for a POST.
 */
package com.ralvevo.themepark;

import org.apache.http.client.methods.HttpPost;

final class PendingRequest
{
    final NetworkClient owner;
    String url;
    HttpPost post;

    PendingRequest(NetworkClient networkclient)
    {
        super();
        owner = networkclient;
        url = null;
        post = null;
    }
}
