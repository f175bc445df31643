// Stand-in for the ByteRTC engine's RemoteVideoState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum RemoteVideoState {
    STOPPED, STARTING, DECODING, FROZEN, FAILED
}
