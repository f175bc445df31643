// Stand-in for the ByteRTC engine's MediaDeviceState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum MediaDeviceState {
    STARTED, STOPPED
}
