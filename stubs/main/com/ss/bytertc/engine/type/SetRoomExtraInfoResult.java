// Stand-in for the ByteRTC engine's SetRoomExtraInfoResult enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum SetRoomExtraInfoResult {
    SUCCESS, NOT_JOIN_ROOM
}
