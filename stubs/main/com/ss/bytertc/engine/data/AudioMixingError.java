// Stand-in for the ByteRTC engine's AudioMixingError enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum AudioMixingError {
    OK, CAN_NOT_OPEN
}
