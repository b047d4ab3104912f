/*
 * Stand-in for the consent server of the User Messaging Platform (UMP is not served). It decides
 * whether the user's region needs consent, and can be made to fail the next updates, as a lost
 * connection does. Nothing here asks a real server.
 */
package com.google.android.ump;

public final class ConsentServer {
    /** Whether users need to give consent before ads may be requested. */
    public static volatile boolean s_consentRequired = false;

    /** How many of the next consent info updates fail. */
    public static volatile int s_failingUpdates = 0;

    private ConsentServer() {
    }
}
