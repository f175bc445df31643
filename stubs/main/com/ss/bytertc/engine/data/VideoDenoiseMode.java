// Stand-in for the ByteRTC engine's VideoDenoiseMode enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.data;

public enum VideoDenoiseMode {
    OFF, AUTO
}
