/*
 * Pairs a login outcome category with its URL data string. The field defaults are UNKNOWN and
 * empty, but the constructor overwrites both at once.
 */
package com.torlevio.gadget.alarm;

public class LoginResult {
    public enum LoginResultEnum{
        UNKNOWN,
        SUCCESS,
        INTERNET_CONNECTION_ERROR,
        LOGIN_INVALID_USER_OR_PWD,

    }
    private String urlData = "";
    private LoginResultEnum loginResultEnum = LoginResultEnum.UNKNOWN;



    public LoginResult(LoginResultEnum _loginResultEnum, String _urlData)
    {
        setLoginResult(_loginResultEnum, _urlData);
    }
    public String getUrlData() {

        return urlData;
    }
    public LoginResultEnum getLoginResultEnum() {
        return loginResultEnum;
    }
    /**
     * Both values are replaced together, so the outcome and its data stay paired; a null _urlData
     * is stored as given.
     */
    public void setLoginResult(LoginResultEnum _loginResultEnum, String _urlData) {
        this.loginResultEnum = _loginResultEnum;
        this.urlData = _urlData;
    }


}
