// Stand-in for the ByteRTC engine's AudioRecordingState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum AudioRecordingState {
    ERROR, PROCESSING, SUCCESS
}
