/*
 * Pairs an integer result code with a message; code starts at 0 and message at null until their
 * setters run.
 */
package com.cynetix.lguiab.model;

public final class ResultStatus
{

    public ResultStatus()
    {
    }

    public final int getCode()
    {
        return code;
    }

    public final void setCode(int i)
    {
        code = i;
    }

    public final String getMessage()
    {
        return message;
    }

    public final void setMessage(String s)
    {
        message = s;
    }

    private int code;
    private String message;
}
