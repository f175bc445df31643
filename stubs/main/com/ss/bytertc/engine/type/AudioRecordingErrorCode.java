// Stand-in for the ByteRTC engine's AudioRecordingErrorCode enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum AudioRecordingErrorCode {
    OK, NO_PERMISSION
}
