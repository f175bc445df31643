// Stand-in for the ByteRTC engine's PerformanceAlarmReason enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum PerformanceAlarmReason {
    BANDWIDTH_FALLBACKED, BANDWIDTH_RESUMED
}
