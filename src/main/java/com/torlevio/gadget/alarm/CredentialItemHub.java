/*
 * Extends CredentialItem for a hub login: the hub id, hub password and user secret key are stored
 * in the parent's access id, access password and access user slots. The name and role are kept
 * here as plain strings. The last login time and success flag are also stored as strings here, and
 * their getters parse them back, falling back to 0 or false.
 */
package com.torlevio.gadget.alarm;

public class CredentialItemHub extends CredentialItem {

    private String hubName;
    private String lastLoginMs;
    private String lastLoginOk;
    private String usrRole;


    public String getHubId(  ) {
        return getAccessId( );
    }

    public void setHubId( String newHubId ) {
        setAccessId( newHubId );
    }

    public String getHubName() {
        return hubName;
    }

    public void setHubName(String newHubName) {
        hubName = newHubName;
    }

    public String getHubPwd(  ) {
        return getAccessPwd( );
    }

    public void setHubPwd( String newHubPwd ) {
        setAccessPwd( newHubPwd );
    }


    /**
     * Reads the parent's access-user slot, so setAccessUsr and setUsrSecretKey write the same
     * value.
     */
    public String getUsrSecretKey(  ) {
        return getAccessUsr( );
    }

    public void setUsrSecretKey( String newUsrSecretKey ) {
        setAccessUsr( newUsrSecretKey );
    }


    public String getUsrRole() {
        return usrRole;
    }

    public void setUsrRole(String newUsrRole) {
        usrRole = newUsrRole;
    }


    /**
     * A null or non-numeric stored string gives 0 instead of throwing; setLastLoginMs(1500) stores
     * "1500", which parses back to 1500.
     */
    public long getLastLoginMs() {
        long retVal = 0;
        if( lastLoginMs != null )
        {
            try
            {
                retVal = Long.parseLong( lastLoginMs );
            }
            catch( Exception exconv )
            { }
        }
        return retVal;
    }

    public void setLastLoginMs(long newLastLoginMs) {
        lastLoginMs = Long.toString( newLastLoginMs );
    }


    /**
     * A null or unparsable string such as "yes" gives false; "1" or any positive number such as
     * "2" gives true.
     */
    public boolean getLastLoginOk() {
        // get the real "was_OK" value which is either "0" or "1"
        boolean retVal = false;

        if( lastLoginOk != null )
        {
            int wasOkInt = 0;
            try
            {
                wasOkInt = Integer.parseInt( lastLoginOk ); // values above 0 are true, anything else is false.
            }
            catch( Exception exconv )
            { }

            if( wasOkInt > 0 )
                retVal = true;
            else
                retVal = false;
        }

        return retVal;
    }

    public void setLastLoginOk(boolean newLastLoginOk ) {
        // Stored as "1" or "0" so that the integer parse in getLastLoginOk reads it back
        // unchanged.
        lastLoginOk = newLastLoginOk ? "1" : "0";
    }


}
