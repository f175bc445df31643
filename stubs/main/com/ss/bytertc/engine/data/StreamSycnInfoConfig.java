// Stand-in for the ByteRTC engine's StreamSycnInfoConfig (not served by any registry): only its nested stream type enum.
package com.ss.bytertc.engine.data;

public class StreamSycnInfoConfig {
    public enum SyncInfoStreamType { AUDIO }
}
