// Stand-in for the ByteRTC engine's RTCRoomStats (not served by any registry): only passed through, so it has no members.
package com.ss.bytertc.engine.type;

public class RTCRoomStats {
}
