// Stand-in for the ByteRTC engine's LocalAudioPropertiesInfo (not served by any registry): only the fields the app reads.
package com.ss.bytertc.engine.data;

public class LocalAudioPropertiesInfo {
    public StreamIndex streamIndex;
    public AudioPropertiesInfo audioPropertiesInfo;
}
