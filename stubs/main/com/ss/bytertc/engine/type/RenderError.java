// Stand-in for the ByteRTC engine's RenderError enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum RenderError {
    OK, UNKNOWN
}
