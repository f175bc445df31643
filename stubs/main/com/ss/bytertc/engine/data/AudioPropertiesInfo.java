// Stand-in for the ByteRTC engine's AudioPropertiesInfo (not served by any registry): only the fields the app reads.
package com.ss.bytertc.engine.data;

public class AudioPropertiesInfo {
    public int linearVolume;
    public int nonlinearVolume;
    public float[] spectrum;
    public int vad;
    public double voicePitch;
    public int deviceLoopDelay;
}
