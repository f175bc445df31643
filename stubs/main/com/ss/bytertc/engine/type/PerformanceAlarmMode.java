// Stand-in for the ByteRTC engine's PerformanceAlarmMode enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum PerformanceAlarmMode {
    NORMAL, SIMULCAST
}
