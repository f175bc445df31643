// Stand-in for the ByteRTC engine's LocalVideoStreamError enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum LocalVideoStreamError {
    OK, FAILURE
}
