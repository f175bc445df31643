// Stand-in for the ByteRTC engine's RemoteStreamSwitch (not served by any registry): only passed through, so it has no members.
package com.ss.bytertc.engine.type;

public class RemoteStreamSwitch {
}
