// Stand-in for the ByteRTC engine's RemoteVideoStateChangeReason enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum RemoteVideoStateChangeReason {
    INTERNAL, LOCAL_MUTED, REMOTE_MUTED
}
