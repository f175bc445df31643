// Stand-in for the ByteRTC engine's LocalAudioStreamError enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum LocalAudioStreamError {
    OK, FAILURE
}
