/*
 * Extends DownloadChangeEvent with an action string, which the constructor stores beside the app.
 */
package com.lanbenor.findapp.event;

import com.lanbenor.findapp.bean.prot30.AndroidApps;

public class DownloadInstallEvent extends DownloadChangeEvent {
    public String action;

    public DownloadInstallEvent(String act, AndroidApps app) {
        super(app);
        this.action = act;
    }
}
