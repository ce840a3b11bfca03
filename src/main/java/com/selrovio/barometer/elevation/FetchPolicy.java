/*
 * An immutable set of five flags saying how an elevation request is served. The flags cover
 * whether local variation is computed, whether a missing tile may be downloaded, whether queued
 * requests survive a new one, whether the download goes ahead of the queue, and a precision flag.
 * The static presets name common combinations, and HgtReader reads the flags through the
 * accessors.
 */
package com.selrovio.barometer.elevation;

public class FetchPolicy
{
    // arguments: wantsVariation, allowDownload, keepPending, priority, highPrecision
    public static FetchPolicy CACHED = new FetchPolicy(false, false, false, false, false);
    public static FetchPolicy CACHED_VARIATION = new FetchPolicy(true, false, false, false, false);
    public static FetchPolicy DOWNLOAD = new FetchPolicy(false, true, false, false, false);
    public static FetchPolicy DOWNLOAD_KEEP = new FetchPolicy(false, true, true, false, false);
    public static FetchPolicy DOWNLOAD_PRIORITY = new FetchPolicy(false, true, false, true, false);
    public static FetchPolicy DOWNLOAD_PRIORITY_KEEP = new FetchPolicy(false, true, true, true, false);
    /**
     * PRECISE and PRECISE_PRIORITY are the only presets with highPrecision set.
     */
    public static FetchPolicy PRECISE = new FetchPolicy(true, true, false, false, true);
    public static FetchPolicy FULL_KEEP = new FetchPolicy(true, true, true, false, false);
    public static FetchPolicy PRECISE_PRIORITY = new FetchPolicy(true, true, false, true, true);
    public static FetchPolicy FULL_PRIORITY_KEEP = new FetchPolicy(true, true, true, true, false);

    final boolean wantsVariation;
    final boolean allowDownload;
    /**
     * When false, a new request through HgtReader drops every queued request before it is handled.
     */
    final boolean keepPending;
    final boolean priority;
    final boolean highPrecision;

    FetchPolicy(boolean wantsVariation, boolean allowDownload, boolean keepPending, boolean priority, boolean highPrecision)
    {
        this.wantsVariation = wantsVariation;
        this.allowDownload = allowDownload;
        this.keepPending = keepPending;
        this.priority = priority;
        this.highPrecision = highPrecision;
    }

    boolean wantsVariation()
    {
        return wantsVariation;
    }

    boolean allowDownload()
    {
        return allowDownload;
    }

    boolean keepPending()
    {
        return keepPending;
    }

    boolean priority()
    {
        return priority;
    }

    boolean highPrecision()
    {
        return highPrecision;
    }
}
