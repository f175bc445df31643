// Stand-in for the ByteRTC engine's VideoDeviceType enum (not served by any registry): a few constants and value() only.
package com.ss.bytertc.engine.type;

public enum VideoDeviceType {
    UNKNOWN, RENDER_DEVICE, CAPTURE_DEVICE;

    public int value() { return ordinal(); }
}
