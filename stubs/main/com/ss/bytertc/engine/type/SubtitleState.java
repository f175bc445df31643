// Stand-in for the ByteRTC engine's SubtitleState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum SubtitleState {
    STARTED, STOPED, ERROR
}
