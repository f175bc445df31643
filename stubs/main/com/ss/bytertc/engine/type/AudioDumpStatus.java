// Stand-in for the ByteRTC engine's AudioDumpStatus enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum AudioDumpStatus {
    START_SUCCESS, START_FAILURE, STOP_SUCCESS
}
