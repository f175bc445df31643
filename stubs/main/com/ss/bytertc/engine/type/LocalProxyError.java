// Stand-in for the ByteRTC engine's LocalProxyError enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum LocalProxyError {
    OK, AUTH_FAILED
}
