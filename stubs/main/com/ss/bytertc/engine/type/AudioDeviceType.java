// Stand-in for the ByteRTC engine's AudioDeviceType enum (not served by any registry): a few constants and value() only.
package com.ss.bytertc.engine.type;

public enum AudioDeviceType {
    UNKNOWN, RENDER_DEVICE, CAPTURE_DEVICE;

    public int value() { return ordinal(); }
}
