// Stand-in for the ByteRTC engine's RTCStream (not served by any registry): only passed through, so it has no members.
package com.ss.bytertc.engine;

public class RTCStream {
}
