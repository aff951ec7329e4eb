/*
 * Adds nothing to DownloadChangeEvent beyond its type, which sets it apart from DownloadStopEvent.
 */
package com.lanbenor.findapp.event;

import com.lanbenor.findapp.bean.prot30.AndroidApps;

public class DownloadStopingEvent extends DownloadChangeEvent {
    public DownloadStopingEvent(AndroidApps app) {
        super(app);
    }
}
