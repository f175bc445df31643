// Stand-in for the ByteRTC engine's AVSyncState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum AVSyncState {
    STREAM_SYNC_BEGIN, STREAM_SYNC_END
}
