// Stand-in for the ByteRTC engine's MediaDeviceError enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum MediaDeviceError {
    OK, NO_PERMISSION
}
