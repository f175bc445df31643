// Stand-in for the ByteRTC engine's LocalVideoStreamState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum LocalVideoStreamState {
    STOPPED, RECORDING, ENCODING, FAILED
}
