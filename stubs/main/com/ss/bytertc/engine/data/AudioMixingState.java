// Stand-in for the ByteRTC engine's AudioMixingState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum AudioMixingState {
    PRELOADED, PLAYING, PAUSED, STOPPED, FAILED, FINISHED
}
