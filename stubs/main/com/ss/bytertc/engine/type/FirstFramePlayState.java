// Stand-in for the ByteRTC engine's FirstFramePlayState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum FirstFramePlayState {
    PLAYING, PLAYED
}
