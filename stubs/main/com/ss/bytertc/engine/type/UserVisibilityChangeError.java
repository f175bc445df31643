// Stand-in for the ByteRTC engine's UserVisibilityChangeError enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum UserVisibilityChangeError {
    OK, UNKNOWN
}
