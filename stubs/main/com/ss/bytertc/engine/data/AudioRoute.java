// Stand-in for the ByteRTC engine's AudioRoute enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum AudioRoute {
    DEFAULT, HEADSET, EARPIECE, SPEAKERPHONE
}
