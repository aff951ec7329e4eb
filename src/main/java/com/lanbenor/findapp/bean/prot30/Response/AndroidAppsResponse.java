/*
 * Pairs inherited status and code with an AndroidAppsList data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.AndroidAppsList;

public class AndroidAppsResponse extends Response {
    public AndroidAppsList data;
}
