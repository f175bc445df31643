// Stand-in for the ByteRTC engine's SubscribeConfig (not served by any registry): only passed through, so it has no members.
package com.ss.bytertc.engine;

public class SubscribeConfig {
}
