/*
 * Holds an app with current and max counts, stored as passed without checks; current / max gives
 * the fraction done.
 */
package com.lanbenor.findapp.event;

import com.lanbenor.findapp.bean.prot30.AndroidApps;

public class DownloadProgressEvent {
    public AndroidApps appDetail;
    public long current;
    public long max;

    public DownloadProgressEvent(AndroidApps app, long c, long m) {
        appDetail = app;
        current = c;
        max = m;
    }
}
