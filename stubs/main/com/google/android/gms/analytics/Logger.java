/*
 * Stand-in for Google Analytics' logger (com.google.android.gms.analytics.Logger): keeps the level
 * it is given.
 */
package com.google.android.gms.analytics;

public class Logger {
    public static class LogLevel {
        public static final int INFO = 1;
        public static final int WARNING = 2;
    }

    private int mLogLevel = LogLevel.WARNING;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
