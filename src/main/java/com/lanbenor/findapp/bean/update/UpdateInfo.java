/*
 * Plain data holder for update details: version name and code, local and remote download URLs, a
 * remark, an int display value, a message and a phone type.
 */
package com.lanbenor.findapp.bean.update;

public class UpdateInfo {
    public String version;
    public String version_code;
    public String url_local;
    public String url_remote;
    public String remark;
    public int display;
    public String message;
    public String phone_type;
}
