// Stand-in for the ByteRTC engine's RTCRoomConfig (not served by any registry): only passed through, so it has no members.
package com.ss.bytertc.engine;

public class RTCRoomConfig {
}
