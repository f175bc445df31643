// Stand-in for the ByteRTC engine's SEIStreamUpdateEvent enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum SEIStreamUpdateEvent {
    STREAM_ADD, STREAM_REMOVE
}
