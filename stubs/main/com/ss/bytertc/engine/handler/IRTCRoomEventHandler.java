// Stand-in for the ByteRTC engine's IRTCRoomEventHandler (not served by any registry): only the callbacks the app overrides.
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.RTCStream;
import com.ss.bytertc.engine.SubscribeConfig;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AVSyncState;
import com.ss.bytertc.engine.data.ForwardStreamEventInfo;
import com.ss.bytertc.engine.data.ForwardStreamStateInfo;
import com.ss.bytertc.engine.data.PublishState;
import com.ss.bytertc.engine.data.PublishStateChangeReason;
import com.ss.bytertc.engine.data.SubscribeState;
import com.ss.bytertc.engine.data.SubscribeStateChangeReason;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.NetworkQualityStats;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RemoteStreamStats;
import com.ss.bytertc.engine.type.SetRoomExtraInfoResult;
import com.ss.bytertc.engine.type.StreamRemoveReason;
import com.ss.bytertc.engine.type.SubtitleErrorCode;
import com.ss.bytertc.engine.type.SubtitleMessage;
import com.ss.bytertc.engine.type.SubtitleState;
import com.ss.bytertc.engine.type.UserVisibilityChangeError;
import java.nio.ByteBuffer;

public abstract class IRTCRoomEventHandler {
    public void onLeaveRoom(RTCRoomStats stats) {}
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {}
    public void onStreamStateChanged(String roomId, String uid, int state, String extraInfo) {}
    public void onRoomWarning(int warn) {}
    public void onRoomError(int err) {}
    public void onAVSyncStateChange(AVSyncState state) {}
    public void onRoomStats(RTCRoomStats stats) {}
    public void onUserJoined(UserInfo userInfo, int elapsed) {}
    public void onUserLeave(String uid, int reason) {}
    public void onTokenWillExpire() {}
    public void onPublishPrivilegeTokenWillExpire() {}
    public void onSubscribePrivilegeTokenWillExpire() {}
    public void onUserPublishStreamVideo(String roomId, String uid, boolean isPublish) {}
    public void onUserPublishStreamAudio(String roomId, String uid, boolean isPublish) {}
    public void onUserPublishScreenVideo(String roomId, String uid, boolean isPublish) {}
    public void onUserPublishScreenAudio(String roomId, String uid, boolean isPublish) {}
    public void onVideoPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason reason) {}
    public void onAudioPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason reason) {}
    public void onScreenVideoPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason reason) {}
    public void onScreenAudioPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason reason) {}
    public void onVideoSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason reason) {}
    public void onAudioSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason reason) {}
    public void onScreenVideoSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason reason) {}
    public void onScreenAudioSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason reason) {}
    public void onLocalStreamStats(LocalStreamStats stats) {}
    public void onRemoteStreamStats(RemoteStreamStats stats) {}
    public void onStreamRemove(RTCStream stream, StreamRemoveReason reason) {}
    public void onStreamAdd(RTCStream stream) {}
    public void onStreamSubscribed(int stateCode, String userId, SubscribeConfig config) {}
    public void onStreamPublishSuccess(String uid, boolean isScreen) {}
    public void onRoomMessageReceived(String uid, String message) {}
    public void onRoomBinaryMessageReceived(String uid, ByteBuffer message) {}
    public void onUserMessageReceived(String uid, String message) {}
    public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {}
    public void onUserMessageSendResult(long msgId, int error) {}
    public void onRoomMessageSendResult(long msgId, int error) {}
    public void onVideoStreamBanned(String uid, boolean banned) {}
    public void onAudioStreamBanned(String uid, boolean banned) {}
    public void onForwardStreamStateChanged(ForwardStreamStateInfo[] stateInfos) {}
    public void onForwardStreamEvent(ForwardStreamEventInfo[] eventInfos) {}
    public void onNetworkQuality(NetworkQualityStats lastMileQuality, NetworkQualityStats[] networkQualityStats) {}
    public void onSetRoomExtraInfoResult(long taskId, SetRoomExtraInfoResult result) {}
    public void onRoomExtraInfoUpdate(String key, String value, String lastUpdateUserId, long lastUpdateTimeMs) {}
    public void onUserVisibilityChanged(boolean visibility, UserVisibilityChangeError error) {}
    public void onSubtitleStateChanged(SubtitleState subtitleState, SubtitleErrorCode errorCode, String message) {}
    public void onSubtitleMessageReceived(SubtitleMessage[] messages) {}
}
