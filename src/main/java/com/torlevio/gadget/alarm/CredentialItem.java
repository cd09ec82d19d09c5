/*
 * Holds one stored access credential as a mutable bean: an item id, a user name and a password,
 * with plain getters and setters, no validation, and null until a setter is called.
 */
package com.torlevio.gadget.alarm;

public class CredentialItem {
    private String accessId;
    private String accessUsr;
    private String accessPwd;

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getAccessUsr() {
        return accessUsr;
    }

    public void setAccessUsr(String accessUsr) {
        this.accessUsr = accessUsr;
    }

    public String getAccessPwd() {
        return accessPwd;
    }

    public void setAccessPwd(String accessPwd) {
        this.accessPwd = accessPwd;
    }
}
