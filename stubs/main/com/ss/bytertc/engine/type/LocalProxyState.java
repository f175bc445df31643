// Stand-in for the ByteRTC engine's LocalProxyState enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum LocalProxyState {
    INITED, CONNECTED, ERROR
}
