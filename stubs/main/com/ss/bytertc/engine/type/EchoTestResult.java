// Stand-in for the ByteRTC engine's EchoTestResult enum (not served by any registry): a few constants only.
package com.ss.bytertc.engine.type;

public enum EchoTestResult {
    TEST_SUCCESS, TEST_TIMEOUT
}
