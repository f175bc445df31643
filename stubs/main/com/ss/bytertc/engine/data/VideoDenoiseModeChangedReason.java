// Stand-in for the ByteRTC engine's VideoDenoiseModeChangedReason enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum VideoDenoiseModeChangedReason {
    NULL, API_OFF, API_ON
}
