// Stand-in for the ByteRTC engine's SubscribeStateChangeReason enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum SubscribeStateChangeReason {
    SUBSCRIBE, UNSUBSCRIBE
}
