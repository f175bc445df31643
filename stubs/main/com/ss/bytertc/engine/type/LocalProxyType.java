// Stand-in for the ByteRTC engine's LocalProxyType enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum LocalProxyType {
    SOCKS5, HTTP_TUNNEL
}
