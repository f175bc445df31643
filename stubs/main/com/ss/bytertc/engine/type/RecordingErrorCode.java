// Stand-in for the ByteRTC engine's RecordingErrorCode enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum RecordingErrorCode {
    OK, NO_PERMISSION
}
