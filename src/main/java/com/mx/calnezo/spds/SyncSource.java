package com.mx.calnezo.spds;

/**
 * A source taking part in a sync, by name, with the anchor (time in ms) of its last good sync.
 */
public class SyncSource {
    private final String mName;
    private final long mLastAnchor;

    public SyncSource(String name, long lastAnchor) {
        mName = name;
        mLastAnchor = lastAnchor;
    }

    public String getName() {
        return mName;
    }

    public long getLastAnchor() {
        return mLastAnchor;
    }
}
