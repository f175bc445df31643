// Stand-in for the ByteRTC engine's PublicStreamErrorCode enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum PublicStreamErrorCode {
    SUCCESS, PUSH_PARAM_ERROR
}
