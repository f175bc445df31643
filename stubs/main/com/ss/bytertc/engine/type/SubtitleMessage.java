// Stand-in for the ByteRTC engine's SubtitleMessage (not served by any registry): only the fields the app reads.
package com.ss.bytertc.engine.type;

public class SubtitleMessage {
    public String userId;
    public int mode;
    public String text;
    public String language;
    public int sequence;
    public boolean definite;
}
