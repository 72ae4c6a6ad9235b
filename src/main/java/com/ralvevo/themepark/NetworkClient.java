/*
 * Sends the game's server requests through a FIFO queue. The request methods build a GET URL or a
 * form or multipart POST and only append it under the queue lock; doWork is the only method here
 * that sends or removes entries. doWork peeks at the head, executes it and hands the whole
 * response body to the ServerMessageListener. The entry is dropped only after a parsed response
 * whose code is not 42205. A missing response, a thrown exception or code 42205 calls onFailure
 * and sets retryDeadline, during which nothing is sent and the head stays queued for a resend.
 */
package com.ralvevo.themepark;

import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class NetworkClient extends LoopThread
{
    // The game server; the themepark.server system property points it elsewhere.
    public static final String BASE_URL = System.getProperty("themepark.server", "http://www.parkgame.example/mobile/themepark/");

    /**
     * Supplies versionTag, androidId, customOptionDisabled and the phone system service used while
     * building login and device requests.
     */
    private ApplicationMain app;
    private HttpClient client;
    /**
     * Passed only when GETs are executed; POSTs run without it.
     */
    private HttpContext context;
    /**
     * A single HttpGet reused for every GET; doWork resets its URI for each request, so it must
     * only be touched from doWork.
     */
    private HttpGet getRequest;
    /**
     * FIFO of PendingRequest entries. Every access synchronizes on the list itself, because the
     * request methods append while doWork peeks at and removes the head.
     */
    private LinkedList queue;
    /**
     * Must be non-null once a response with a body arrives, since parseResponse calls it directly;
     * onFailure is skipped when it is null.
     */
    private ServerMessageListener callback;
    /**
     * Uptime in milliseconds until which doWork sends nothing; 0 means no pause is in effect.
     */
    private long retryDeadline;

    public NetworkClient(ApplicationMain mainapp, ServerMessageListener serverlistener)
    {
        app = null;
        client = new DefaultHttpClient();
        context = new BasicHttpContext();
        getRequest = new HttpGet();
        queue = new LinkedList();
        callback = null;
        retryDeadline = 0L;
        app = mainapp;
        callback = serverlistener;
    }

    /**
     * Exposes the same client doWork executes with, so anything configured on it applies to queued
     * requests too.
     */
    public final HttpClient getClient()
    {
        return client;
    }

    /**
     * Queues a login POST. member_sid, an optional fb_token, version, the optional customer and
     * is_dev values, and random_seed go in the URL. memberValue and seedValue are appended without
     * URL encoding, so they must already be query-safe.
     */
    public final void requestLogin(String memberValue, String passwordValue, String tokenValue, String seedValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=login").append("&member_sid=").append(memberValue).toString();
        try
        {
            // A null or empty token leaves fb_token out entirely.
            if (tokenValue != null && tokenValue.length() > 0)
            {
                urlString = (new StringBuilder(String.valueOf(urlString))).append("&fb_token=").append(URLEncoder.encode(tokenValue, "UTF-8")).toString();
            }
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&version=").append(URLEncoder.encode(app.versionTag, "UTF-8")).toString();
        }
        catch (UnsupportedEncodingException exception)
        {
            // The failure is only printed and building continues, so a failure while encoding the
            // token also drops the version parameter.
            exception.printStackTrace();
        }
        // The line number is consulted only for the two listed ResourceIds types.
        if (ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_TSTORE || ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_LGU)
        {
            TelephonyManager manager = (TelephonyManager)app.getSystemService("phone");
            if (manager != null)
            {
                String phoneId = manager.getLine1Number();
                // Requiring more than 8 characters keeps the substring start non-negative; for an
                // 11-character number it keeps characters 7 to 10.
                if (phoneId != null && phoneId.length() > 8)
                {
                    try
                    {
                        // only the last four digits are sent
                        phoneId = phoneId.substring(phoneId.length() - 4, phoneId.length());
                        urlString = (new StringBuilder(String.valueOf(urlString))).append("&customer=").append(phoneId).toString();
                    }
                    catch (IndexOutOfBoundsException indexexception)
                    {
                        // do nothing
                    }
                }
            }
        }
        if (app.customOptionDisabled)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&is_dev=5287").toString();
        }
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&random_seed=").append(seedValue).toString();
        // The password goes in the POST body, not in the URL that servers and proxies log.
        HttpPost httppost = new HttpPost(urlString);
        List pairs = new ArrayList(1);
        pairs.add(new BasicNameValuePair("member_pwd", passwordValue));
        try
        {
            // If the form entity cannot be built, the login is not queued and nothing reports it.
            httppost.setEntity(new UrlEncodedFormEntity(pairs));
            enqueuePost(httppost);
        }
        catch (UnsupportedEncodingException e)
        {
            // do nothing
        }
    }

    /**
     * Queues a GET with the device model, androidId and default-locale country. Only the model is
     * URL-encoded, and an encoding failure there also skips device_id and country_code, because
     * all three appends share one try block.
     */
    public final void requestDevice()
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=device").toString();
        try
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&device=").append(URLEncoder.encode(Build.MODEL, "UTF-8")).toString();
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&device_id=").append(app.androidId).toString();
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&country_code=").append(Locale.getDefault().getCountry()).toString();
        }
        catch (UnsupportedEncodingException exception)
        {
            exception.printStackTrace();
        }
        enqueueUrl(urlString);
    }

    public final void requestPlayerInfo(String nameValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=player_info").toString();
        try
        {
            // If encoding fails, the request goes out without player_name.
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&player_name=").append(URLEncoder.encode(nameValue, "UTF-8")).toString();
        }
        catch (UnsupportedEncodingException exception)
        {
            exception.printStackTrace();
        }
        enqueueUrl(urlString);
    }

    public final void requestPlayerGift(int idValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=player_gift").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&gift_id=").append(idValue).toString();
        enqueueUrl(urlString);
    }

    public final void requestFriendList()
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=friend_list").toString();
        enqueueUrl(urlString);
    }

    public final void requestFriendSearch(String nameValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=friend_search").toString();
        // A null name sends the search with no text parameter.
        if (nameValue != null)
        {
            try
            {
                urlString = (new StringBuilder(String.valueOf(urlString))).append("&text=").append(URLEncoder.encode(nameValue, "UTF-8")).toString();
            }
            catch (UnsupportedEncodingException exception)
            {
                exception.printStackTrace();
            }
        }
        enqueueUrl(urlString);
    }

    public final void requestReport(String nameValue)
    {
        // Null or empty text queues nothing. Otherwise req and text are posted as a form body to
        // member.php rather than placed in the URL.
        if (nameValue != null && nameValue.length() > 0)
        {
            HttpPost httppost = new HttpPost(BASE_URL + "member.php");
            List pairs = new ArrayList(2);
            pairs.add(new BasicNameValuePair("req", "report"));
            pairs.add(new BasicNameValuePair("text", nameValue));
            try
            {
                httppost.setEntity(new UrlEncodedFormEntity(pairs));
                enqueuePost(httppost);
            }
            catch (UnsupportedEncodingException e)
            {
                // do nothing
            }
        }
    }

    public final void requestFbToken(String tokenValue)
    {
        try
        {
            // If encoding fails, the raw token is sent unchanged.
            tokenValue = URLEncoder.encode(tokenValue, "UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            exception.printStackTrace();
        }
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=fb_token").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&token=").append(tokenValue).toString();
        enqueueUrl(urlString);
    }

    public final void requestFriendAdd(long idValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=friend_add").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&player_id=").append(idValue).toString();
        enqueueUrl(urlString);
    }

    public final void requestFriendRemove(long idValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=friend_remove").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&player_id=").append(idValue).toString();
        enqueueUrl(urlString);
    }

    public final void requestFbFriendAdd(long idValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("member.php?req=fb_friend_add").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&facebook_id=").append(idValue).toString();
        enqueueUrl(urlString);
    }

    /**
     * The two flags add recover_list=1 and issue_recovery_code=1, and member_sid and recovery_code
     * are appended raw only when non-null. With both flags false and both strings null, the URL is
     * just game.php?req=synchronize.
     */
    public final void requestSynchronize(boolean recoverFlag, boolean issueFlag, String memberValue, String recoveryValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("game.php?req=synchronize").toString();
        if (recoverFlag)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&recover_list=").append(1).toString();
        }
        if (issueFlag)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&issue_recovery_code=").append(1).toString();
        }
        if (memberValue != null)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&member_sid=").append(memberValue).toString();
        }
        if (recoveryValue != null)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&recovery_code=").append(recoveryValue).toString();
        }
        enqueueUrl(urlString);
    }

    public final void requestFriendVisit(long idValue, int themeValue, int expandValue, int xValue, int yValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("game.php?req=friend_visit").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&player_id=").append(idValue).toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&theme=").append(themeValue).toString();
        // The three limit parameters are sent together or not at all. For example, expand 2, x 0,
        // y 5 sends none of them.
        if (expandValue > 0 && xValue > 0 && yValue > 0)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&limit_expand=").append(expandValue).toString();
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&limit_x=").append(xValue).toString();
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&limit_y=").append(yValue).toString();
        }
        enqueueUrl(urlString);
    }

    public final void requestFriendHelp(int xValue, int yValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("game.php?req=friend_help").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&tile_x=").append(xValue).toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&tile_y=").append(yValue).toString();
        enqueueUrl(urlString);
    }

    public final void requestFriendGift(long idValue, int attractionValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("game.php?req=friend_gift").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&facebook_id=").append(idValue).toString();
        // gift_cash is omitted for zero or negative values.
        if (attractionValue > 0)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&gift_cash=").append(attractionValue).toString();
        }
        enqueueUrl(urlString);
    }

    public final void requestBoardView(int idValue, int indexValue, String languageValue, int boardValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("game.php?req=board_view").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&player_id=").append(idValue).toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&page_index=").append(indexValue).toString();
        // last_board_id travels only with a language; a null language sends just player_id and
        // page_index and ignores boardValue.
        if (languageValue != null)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&language=").append(languageValue).toString();
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&last_board_id=").append(boardValue).toString();
        }
        enqueueUrl(urlString);
    }

    public final void requestBoardPost(int idValue, String languageValue, String messageValue)
    {
        // The message is converted to bytes in the platform default charset, base64-encoded with
        // Base64Utils, then URL-encoded as board_body; a null language omits the language
        // parameter.
        byte bytes[] = messageValue.getBytes();
        messageValue = Base64Utils.encode(bytes);
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("game.php?req=board_post").toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&player_id=").append(idValue).toString();
        if (languageValue != null)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&language=").append(languageValue).toString();
        }
        try
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&board_body=").append(URLEncoder.encode(messageValue, "UTF-8")).toString();
        }
        catch (UnsupportedEncodingException exception)
        {
            exception.printStackTrace();
        }
        enqueueUrl(urlString);
    }

    public final void requestBoardCommand(int idValue)
    {
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("game.php?req=board_command").toString();
        // Ids of zero or below send the command without delete_board_id.
        if (idValue > 0)
        {
            urlString = (new StringBuilder(String.valueOf(urlString))).append("&delete_board_id=").append(idValue).toString();
        }
        enqueueUrl(urlString);
    }

    public final void requestUpload(String dataValue, int sizeValue)
    {
        // The data is converted to bytes in the platform default charset, base64-encoded and
        // placed in the upload parameter; sizeValue is sent as expire.
        byte bytes[] = dataValue.getBytes();
        dataValue = Base64Utils.encode(bytes);
        String urlString = (new StringBuilder(String.valueOf(BASE_URL))).append("game.php?upload=").append(dataValue).toString();
        urlString = (new StringBuilder(String.valueOf(urlString))).append("&expire=").append(sizeValue).toString();
        enqueueUrl(urlString);
    }

    /**
     * Queues a chunked multipart POST to photo.php, so no Content-Length is sent. The entity
     * deletes the file once its body is written, so the file must stay in place until doWork sends
     * it. Any exception while building is printed and nothing is queued.
     */
    public final void requestPhotoUpload(File file)
    {
        try
        {
            HttpPost httppost = new HttpPost(BASE_URL + "photo.php");
            MultipartFileEntity multipartfileentity = new MultipartFileEntity(this, file);
            multipartfileentity.setChunked(true);
            httppost.setEntity(multipartfileentity);
            enqueuePost(httppost);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void enqueueUrl(String s)
    {
        synchronized (queue)
        {
            // Each entry carries either url or post; doWork tries url first.
            PendingRequest request = new PendingRequest(this);
            request.url = s;
            queue.add(request);
        }
    }

    private void enqueuePost(HttpPost httppost)
    {
        synchronized (queue)
        {
            PendingRequest request = new PendingRequest(this);
            request.post = httppost;
            queue.add(request);
        }
    }

    /**
     * Runs one step: it either checks whether the retry pause has ended or sends the head request,
     * then sleeps 200 ms. Trace: a ConnectTimeoutException leaves response null and sets
     * retryDelay to 60. The step then calls onFailure and sets retryDeadline 60000 ms ahead, and
     * the same request is resent once the pause ends.
     */
    @Override
    protected final void doWork()
    {
        boolean hasError = false;
        // Seconds to pause after a failure: 30 by default, 60 after a connect timeout, 20 after
        // OutOfMemoryError and 15 after code 42205.
        int retryDelay = 30;
        try
        {
            // While paused, nothing is sent; the step that finds the deadline passed only clears
            // it, and the following step sends.
            if (retryDeadline > 0L)
            {
                long retryTime = SystemClock.uptimeMillis();
                if (retryTime > retryDeadline)
                {
                    retryDeadline = 0L;
                }
            }
            else
            {
                PendingRequest request = null;

                // The lock is held only for the peek, not during the network call, so requests can
                // be enqueued while one is in flight.
                synchronized (queue)
                {
                    if (queue.size() > 0)
                    {
                        request = (PendingRequest)queue.get(0);
                    }
                }
                if (request != null)
                {
                    HttpResponse response = null;
                    try
                    {
                        if (request.url != null)
                        {
                            // URI.create throws on a malformed URL, and the catch below turns that
                            // into a failure with the 30-second default.
                            getRequest.setURI(URI.create(request.url));
                            response = client.execute(getRequest, context);
                        }
                        else if (request.post != null)
                        {
                            // POSTs are executed without the shared context.
                            response = client.execute(request.post);
                        }
                    }
                    catch (Exception exception)
                    {
                        // Other exceptions keep the 30-second default.
                        if (exception instanceof ConnectTimeoutException)
                        {
                            retryDelay = 60;
                        }
                    }
                    catch (OutOfMemoryError outofmemoryerror)
                    {
                        // OutOfMemoryError is an Error rather than an Exception, so it needs its
                        // own catch.
                        retryDelay = 20;
                        response = null;
                    }
                    if (response != null)
                    {
                        // Any code other than 42205 counts as handled, including 3229 for a
                        // missing or unreadable body. Such a response therefore removes the
                        // request without calling onFailure.
                        int result = parseResponse(response);
                        // 42205 keeps the request queued and schedules a retry
                        if (result == 42205)
                        {
                            hasError = true;
                            retryDelay = 15;
                        }
                        else
                        {
                            synchronized (queue)
                            {
                                // The request methods only append, so the first entry here is
                                // still the one just sent.
                                if (queue.size() > 0)
                                {
                                    queue.removeFirst();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Reached after a caught exception, after OutOfMemoryError, or for an
                        // entry with neither url nor post.
                        hasError = true;
                    }
                }
            }
            // Every non-failing step, including paused ones, lasts at least 200 ms.
            Thread.sleep(200L);
        }
        catch (InterruptedException e)
        {
            // Interruption ends the step without calling onFailure or setting a deadline.
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Exceptions thrown by the listener's parseResponse land here as failures with the
            // current retryDelay, and the 200 ms sleep is skipped on this path.
            hasError = true;
        }
        if (hasError)
        {
            if (callback != null)
            {
                callback.onFailure();
            }
            // retryDelay is in seconds; for example, 15 after code 42205 puts the deadline 15000
            // ms ahead.
            retryDeadline = SystemClock.uptimeMillis() + (retryDelay * 1000);
        }
    }

    /**
     * Reads the whole body and returns the listener's code for it. readLine strips line endings
     * and the lines are joined with nothing between them, so a body with lines "ok" and "1"
     * reaches the listener as "ok1".
     */
    private int parseResponse(HttpResponse response)
    {
        try
        {
            HttpEntity entity = response.getEntity();
            InputStreamReader reader = null;
            if (entity != null)
            {
                // Decodes with the platform default charset.
                reader = new InputStreamReader(entity.getContent());
            }
            if (reader != null)
            {
                BufferedReader readbuffer = new BufferedReader(reader);
                StringBuilder builder = new StringBuilder();
                try
                {
                    while (true)
                    {
                        String line = readbuffer.readLine();
                        if (line == null)
                        {
                            break;
                        }
                        builder.append(line);
                    }
                }
                finally
                {
                    // Closing the BufferedReader also closes the entity stream, even when reading
                    // throws.
                    readbuffer.close();
                }
                return callback.parseResponse(builder.toString());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // returned when there is no readable response body
        return 3229;
    }
}
