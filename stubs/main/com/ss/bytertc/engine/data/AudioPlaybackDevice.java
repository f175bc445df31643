// Stand-in for the ByteRTC engine's AudioPlaybackDevice enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum AudioPlaybackDevice {
    HEADSET, EARPIECE, SPEAKERPHONE
}
