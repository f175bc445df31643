// Stand-in for the ByteRTC engine's HardwareEchoDetectionResult enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum HardwareEchoDetectionResult {
    CANCELED, UNKNOWN, NORMAL, POOR
}
