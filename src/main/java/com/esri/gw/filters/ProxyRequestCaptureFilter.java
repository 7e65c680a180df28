package com.esri.gw.filters;

/**
 * Holds the flag that the timer, trace and error filters share.
 */
public final class ProxyRequestCaptureFilter
{
    /** A flag that the filters read; it keeps its default unless the code changes it. */
    public static int flowFlag;

    private ProxyRequestCaptureFilter()
    {
    }
}
