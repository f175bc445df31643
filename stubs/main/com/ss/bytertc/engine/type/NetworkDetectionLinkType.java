// Stand-in for the ByteRTC engine's NetworkDetectionLinkType enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum NetworkDetectionLinkType {
    UP, DOWN
}
