// Stand-in for the ByteRTC engine's RemoteAudioState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum RemoteAudioState {
    STOPPED, STARTING, DECODING, FROZEN, FAILED
}
