// Stand-in for the ByteRTC engine's StreamRemoveReason enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum StreamRemoveReason {
    UNPUBLISH, PUBLISH_FAILED
}
