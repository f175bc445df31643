// Stand-in for the ByteRTC engine's RecordingState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum RecordingState {
    ERROR, PROCESSING, SUCCESS
}
