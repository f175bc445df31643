// Stand-in for the ByteRTC engine's MediaStreamType enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum MediaStreamType {
    AUDIO, VIDEO, BOTH
}
