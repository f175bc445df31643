// Stand-in for the ByteRTC engine's EffectErrorType enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum EffectErrorType {
    UNKNOWN, NOT_INITIALIZED
}
