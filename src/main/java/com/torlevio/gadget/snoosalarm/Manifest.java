/*
 * Holds the app's custom permission name as a string constant.
 */
package com.torlevio.gadget.snoosalarm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.torlevio.gadget.snoosalarm.permission.C2D_MESSAGE";
    }
}
