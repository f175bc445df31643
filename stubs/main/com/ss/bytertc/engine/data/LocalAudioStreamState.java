// Stand-in for the ByteRTC engine's LocalAudioStreamState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum LocalAudioStreamState {
    STOPPED, RECORDING, ENCODING, FAILED
}
