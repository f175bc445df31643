// Stand-in for the ByteRTC engine's VideoSuperResolutionModeChangedReason enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum VideoSuperResolutionModeChangedReason {
    API_OFF, API_ON
}
