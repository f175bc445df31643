// Stand-in for the ByteRTC engine's RemoteAudioPropertiesInfo (not served by any registry): only the fields the app reads.
package com.ss.bytertc.engine.data;

public class RemoteAudioPropertiesInfo {
    public RemoteStreamKey streamKey;
    public AudioPropertiesInfo audioPropertiesInfo;
}
