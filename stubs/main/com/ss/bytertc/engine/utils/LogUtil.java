// Stand-in for the ByteRTC engine's LogUtil (not served by any registry): only its nested LogLevel enum.
package com.ss.bytertc.engine.utils;

public class LogUtil {
    public enum LogLevel { DEBUG, INFO, WARNING, ERROR }
}
