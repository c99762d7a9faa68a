/*
 * Stand-in for Firebase Performance Monitoring's URL connection wrapper (no usable firebase-perf
 * is served here): the monitoring service is not rebuilt, so the connection is handed back as is.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    /**
     * Returns the connection unwrapped, unlike Firebase, which wraps HTTP connections to record
     * network traces.
     */
    public static Object instrument(Object connection) {
        return connection;
    }
}
