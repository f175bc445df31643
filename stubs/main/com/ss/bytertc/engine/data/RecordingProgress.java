// Stand-in for the ByteRTC engine's RecordingProgress (not served by any registry): only passed through, so it has no members.
package com.ss.bytertc.engine.data;

public class RecordingProgress {
}
