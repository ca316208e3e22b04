package com.talbetia.explorer.server.hub;

/**
 * Stand-in for the host application's hub constants.
 */
public final class KNIMEHubConstants {

    /** Address of the hub web site; the system property {@code knime.hub.address} replaces it. */
    public static final String HUB_ADDRESS = System.getProperty("knime.hub.address", "https://hub.talbetia.com/");

    private KNIMEHubConstants() {
    }
}
