// Stand-in for the analytics logger: it only keeps the level it is given.
package com.google.android.gms.analytics;

public class Logger {

    public interface LogLevel {
        int VERBOSE = 0;
    }

    private int mLogLevel = LogLevel.VERBOSE;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
