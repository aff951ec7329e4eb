/*
 * Base type that holds one AndroidApps object; the download event subclasses build on it.
 */
package com.lanbenor.findapp.event;

import com.lanbenor.findapp.bean.prot30.AndroidApps;

public class DownloadChangeEvent {
    public AndroidApps appDetail;

    public DownloadChangeEvent(AndroidApps app) {
        appDetail = app;
    }
}
