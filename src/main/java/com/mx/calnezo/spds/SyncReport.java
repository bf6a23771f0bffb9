package com.mx.calnezo.spds;

/**
 * The outcome of one sync of a source. Status codes: 128 success, 129 invalid credentials, 130
 * forbidden, 131/143/144 network errors, 148 cancelled.
 */
public class SyncReport {
    private final SyncSource mSource;
    private final int mSyncStatus;

    public SyncReport(SyncSource source, int syncStatus) {
        mSource = source;
        mSyncStatus = syncStatus;
    }

    public SyncSource getSyncSource() {
        return mSource;
    }

    public int getSyncStatus() {
        return mSyncStatus;
    }
}
