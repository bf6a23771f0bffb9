package com.mx.garralia.account;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimerTask;

/**
 * One online-time report of the signed-in user to the account server. AccountManager schedules
 * the next one after getInterval() for as long as isContinue() holds; the server sets the
 * interval through time_interval. sStatus tells the server whether a report opens a session (0)
 * or continues it (1).
 */
public class OnlineTimeStatisticsTask extends TimerTask {

    static final String ONLINE_TIME_URL = "http://my.vendor-one.example/mx3/api/onlinetime";

    /** Until the server names its own: five minutes. */
    private static final long DEFAULT_INTERVAL = 5 * 60 * 1000;

    public static int sStatus = 0;

    public static long sInterval = DEFAULT_INTERVAL;

    private boolean mContinue = false;

    /** A new session: the next report opens it, after the default interval. */
    public static void reset() {
        sStatus = 0;
        sInterval = DEFAULT_INTERVAL;
    }

    /**
     * Sends the report. The chain goes on unless the server refused it; a report that could not
     * be sent is tried again after the interval.
     */
    @Override
    public void run() {
        try {
            int result = AccountManager.onlineTimeStatisticsRequest(new URL(ONLINE_TIME_URL));
            mContinue = result != AccountManager.FAILED;
            if (result == AccountManager.SUCCESS) {
                sStatus = 1;
            }
        } catch (MalformedURLException e) {
            mContinue = false;
        }
    }

    public boolean isContinue() {
        return mContinue;
    }

    public long getInterval() {
        return sInterval;
    }
}
