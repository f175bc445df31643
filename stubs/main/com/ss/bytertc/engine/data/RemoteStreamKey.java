// Stand-in for the ByteRTC engine's RemoteStreamKey (not served by any registry): only the fields the app reads.
package com.ss.bytertc.engine.data;

public class RemoteStreamKey {
    public String roomId;
    public String userId;
    public StreamIndex streamIndex;
}
