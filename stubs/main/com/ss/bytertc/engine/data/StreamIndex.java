// Stand-in for the ByteRTC engine's StreamIndex enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum StreamIndex {
    STREAM_INDEX_MAIN, STREAM_INDEX_SCREEN
}
