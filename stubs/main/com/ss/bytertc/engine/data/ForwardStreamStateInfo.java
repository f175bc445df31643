// Stand-in for the ByteRTC engine's ForwardStreamStateInfo (not served by any registry): only the fields the app reads.
package com.ss.bytertc.engine.data;

public class ForwardStreamStateInfo {
    public String roomId;
    public int state;
    public int error;
}
