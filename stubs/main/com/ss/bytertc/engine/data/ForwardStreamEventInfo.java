// Stand-in for the ByteRTC engine's ForwardStreamEventInfo (not served by any registry): only the fields the app reads.
package com.ss.bytertc.engine.data;

public class ForwardStreamEventInfo {
    public String roomId;
    public int event;
}
