// Stand-in for the ByteRTC engine's RemoteAudioStateChangeReason enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum RemoteAudioStateChangeReason {
    INTERNAL, LOCAL_MUTED, REMOTE_MUTED
}
