/*
 * Base result of a server request. The tasks branch on statusCode, with 0 as success and 9001 or
 * 9002 as network errors. They show message in dialogs and downcast to a subclass for typed data.
 */
package com.cynetix.lguiab.model;

public class ServerResponse
{

    /**
     * subCode and statusCode default to 0, so a response whose status is never set reads as
     * success to every task.
     */
    public ServerResponse()
    {
        dataVersion = null;
        signature = null;
        payload = null;
        message = null;
    }

    public final void setDataVersion(String s)
    {
        dataVersion = s;
    }

    public final void setSignature(String s)
    {
        signature = s;
    }

    public final void setPayload(String s)
    {
        payload = s;
    }

    public final int getSubCode()
    {
        return subCode;
    }

    public final void setSubCode(int i)
    {
        subCode = i;
    }

    public final int getStatusCode()
    {
        return statusCode;
    }

    public final void setStatusCode(int i)
    {
        statusCode = i;
    }

    public final String getMessage()
    {
        return message;
    }

    public final void setMessage(String s)
    {
        message = s;
    }

    private String dataVersion;
    private String signature;
    private String payload;
    private int subCode;
    private int statusCode;
    private String message;
}
