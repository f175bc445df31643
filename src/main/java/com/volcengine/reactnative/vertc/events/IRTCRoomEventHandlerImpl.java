/*
 * Forwards each room-level callback from the RTC engine to a BeanFactory.EventEmitter. Every
 * engine call becomes one sendEvent whose first argument is the callback's own method name and
 * whose remaining arguments are the callback's parameters in the same order. Most callbacks pass
 * engine objects through untouched. The three that receive arrays of forward-stream or subtitle
 * records first copy selected fields into a list of string-keyed maps. The class keeps no state
 * besides the emitter, and ClassHelper.init registers it with BeanFactory as the implementation
 * for IRTCRoomEventHandler.
 */
package com.volcengine.reactnative.vertc.events;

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
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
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
import com.volcengine.VolcApiEngine.BeanFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the engine's handler base class, so any callback not overridden here keeps the base
 * behavior and sends nothing through the emitter.
 */
public class IRTCRoomEventHandlerImpl extends IRTCRoomEventHandler implements BeanFactory.EventReceiver {

    /**
     * Public and mutable: every callback reads it at call time, so replacing it redirects later
     * events, and a null emitter makes each callback throw NullPointerException.
     */
    public BeanFactory.EventEmitter ee;

    public IRTCRoomEventHandlerImpl(BeanFactory.EventEmitter emitter) {
        super();
        ee = emitter;
    }

    @Override
    public void onLeaveRoom(RTCRoomStats stats) {
        ee.sendEvent("onLeaveRoom", stats);
    }

    @Override
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
        // The integer state and the extra-info string are forwarded raw; no state code is decoded
        // here, so receivers get the engine's numbers unchanged.
        ee.sendEvent("onRoomStateChanged", roomId, uid, state, extraInfo);
    }

    @Override
    public void onStreamStateChanged(String roomId, String uid, int state, String extraInfo) {
        ee.sendEvent("onStreamStateChanged", roomId, uid, state, extraInfo);
    }

    @Override
    public void onRoomWarning(int warn) {
        ee.sendEvent("onRoomWarning", warn);
    }

    @Override
    public void onRoomError(int err) {
        ee.sendEvent("onRoomError", err);
    }

    @Override
    public void onAVSyncStateChange(AVSyncState state) {
        ee.sendEvent("onAVSyncStateChange", state);
    }

    @Override
    public void onRoomStats(RTCRoomStats stats) {
        ee.sendEvent("onRoomStats", stats);
    }

    @Override
    public void onUserJoined(UserInfo userInfo, int elapsed) {
        ee.sendEvent("onUserJoined", userInfo, elapsed);
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        ee.sendEvent("onUserLeave", uid, reason);
    }

    @Override
    public void onTokenWillExpire() {
        // The token-expiry notifications carry no payload, so each event consists of its name
        // alone.
        ee.sendEvent("onTokenWillExpire");
    }

    @Override
    public void onPublishPrivilegeTokenWillExpire() {
        ee.sendEvent("onPublishPrivilegeTokenWillExpire");
    }

    @Override
    public void onSubscribePrivilegeTokenWillExpire() {
        ee.sendEvent("onSubscribePrivilegeTokenWillExpire");
    }

    /**
     * The four per-media publish callbacks send the same three values, roomId, uid and the
     * boolean, and differ only in event name.
     */
    @Override
    public void onUserPublishStreamVideo(String roomId, String uid, boolean isPublish) {
        ee.sendEvent("onUserPublishStreamVideo", roomId, uid, isPublish);
    }

    @Override
    public void onUserPublishStreamAudio(String roomId, String uid, boolean isPublish) {
        ee.sendEvent("onUserPublishStreamAudio", roomId, uid, isPublish);
    }

    @Override
    public void onUserPublishScreenVideo(String roomId, String uid, boolean isPublish) {
        ee.sendEvent("onUserPublishScreenVideo", roomId, uid, isPublish);
    }

    @Override
    public void onUserPublishScreenAudio(String roomId, String uid, boolean isPublish) {
        ee.sendEvent("onUserPublishScreenAudio", roomId, uid, isPublish);
    }

    /**
     * In these single-line overrides the state and reason go out as engine objects, not as
     * numbers; ClassHelper adds both classes to Util.JsonAbleClass.
     */
    @Override
    public void onVideoPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason reason) { ee.sendEvent("onVideoPublishStateChanged", roomId, userId, state, reason); }

    @Override
    public void onAudioPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason reason) { ee.sendEvent("onAudioPublishStateChanged", roomId, userId, state, reason); }

    @Override
    public void onScreenVideoPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason reason) { ee.sendEvent("onScreenVideoPublishStateChanged", roomId, userId, state, reason); }

    @Override
    public void onScreenAudioPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason reason) { ee.sendEvent("onScreenAudioPublishStateChanged", roomId, userId, state, reason); }

    @Override
    public void onVideoSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason reason) { ee.sendEvent("onVideoSubscribeStateChanged", roomId, userId, state, reason); }

    @Override
    public void onAudioSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason reason) { ee.sendEvent("onAudioSubscribeStateChanged", roomId, userId, state, reason); }

    @Override
    public void onScreenVideoSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason reason) { ee.sendEvent("onScreenVideoSubscribeStateChanged", roomId, userId, state, reason); }

    @Override
    public void onScreenAudioSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason reason) { ee.sendEvent("onScreenAudioSubscribeStateChanged", roomId, userId, state, reason); }

    @Override
    public void onLocalStreamStats(LocalStreamStats stats) {
        ee.sendEvent("onLocalStreamStats", stats);
    }

    @Override
    public void onRemoteStreamStats(RemoteStreamStats stats) {
        ee.sendEvent("onRemoteStreamStats", stats);
    }

    @Override
    public void onStreamRemove(RTCStream stream, StreamRemoveReason reason) {
        ee.sendEvent("onStreamRemove", stream, reason);
    }

    @Override
    public void onStreamAdd(RTCStream stream) {
        ee.sendEvent("onStreamAdd", stream);
    }

    /**
     * stateCode goes first, ahead of userId, following the engine's parameter order.
     */
    @Override
    public void onStreamSubscribed(int stateCode, String userId, SubscribeConfig config) {
        ee.sendEvent("onStreamSubscribed", stateCode, userId, config);
    }

    @Override
    public void onStreamPublishSuccess(String uid, boolean isScreen) {
        ee.sendEvent("onStreamPublishSuccess", uid, isScreen);
    }

    @Override
    public void onRoomMessageReceived(String uid, String message) {
        ee.sendEvent("onRoomMessageReceived", uid, message);
    }

    @Override
    public void onRoomBinaryMessageReceived(String uid, ByteBuffer message) {
        // The ByteBuffer reference itself goes to the emitter; its position and limit are whatever
        // the engine left, since nothing here reads or rewinds it.
        ee.sendEvent("onRoomBinaryMessageReceived", uid, message);
    }

    @Override
    public void onUserMessageReceived(String uid, String message) {
        ee.sendEvent("onUserMessageReceived", uid, message);
    }

    @Override
    public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
        ee.sendEvent("onUserBinaryMessageReceived", uid, message);
    }

    @Override
    public void onUserMessageSendResult(long msgId, int error) {
        // msgId is a long, so it reaches the emitter at full 64-bit width, while the error code
        // stays an int.
        ee.sendEvent("onUserMessageSendResult", msgId, error);
    }

    @Override
    public void onRoomMessageSendResult(long msgId, int error) {
        ee.sendEvent("onRoomMessageSendResult", msgId, error);
    }

    @Override
    public void onVideoStreamBanned(String uid, boolean banned) {
        ee.sendEvent("onVideoStreamBanned", uid, banned);
    }

    @Override
    public void onAudioStreamBanned(String uid, boolean banned) {
        ee.sendEvent("onAudioStreamBanned", uid, banned);
    }

    @Override
    public void onForwardStreamStateChanged(ForwardStreamStateInfo[] stateInfos) {
        // Each state record becomes one map with exactly roomId, state and error. Two records
        // yield a two-element list, in the engine's order. An empty array still sends the event
        // with an empty list, and a null array throws NullPointerException in the loop before
        // anything is sent.
        List<Map<String, Object>> rets = new ArrayList<>();
        for(ForwardStreamStateInfo stateInfo: stateInfos) {
            // A fresh HashMap per record, so entries never overwrite one another even when two
            // records name the same room.
            Map<String, Object> info = new HashMap<>();
            info.put("roomId", stateInfo.roomId);
            info.put("state", stateInfo.state);
            info.put("error", stateInfo.error);
            rets.add(info);
        }
        ee.sendEvent("onForwardStreamStateChanged", rets);
    }

    @Override
    public void onForwardStreamEvent(ForwardStreamEventInfo[] eventInfos) {
        // Same flattening as the state callback, but only roomId and event are copied.
        List<Map<String, Object>> rets = new ArrayList<>();
        for(ForwardStreamEventInfo eventInfo: eventInfos) {
            Map<String, Object> info = new HashMap<>();
            info.put("roomId", eventInfo.roomId);
            info.put("event", eventInfo.event);
            rets.add(info);
        }
        ee.sendEvent("onForwardStreamEvent", rets);
    }

    @Override
    public void onNetworkQuality(NetworkQualityStats lastMileQuality, NetworkQualityStats[] networkQualityStats) {
        // Unlike the other array callbacks, the quality array is passed along as an array next to
        // the last-mile object, without conversion to maps.
        ee.sendEvent("onNetworkQuality", lastMileQuality, networkQualityStats);
    }

    @Override
    public void onSetRoomExtraInfoResult(long taskId, SetRoomExtraInfoResult result) {
        ee.sendEvent("onSetRoomExtraInfoResult", taskId, result);
    }

    @Override
    public void onRoomExtraInfoUpdate(String key, String value, String lastUpdateUserId, long lastUpdateTimeMs) {
        // lastUpdateTimeMs stays a long, like the message ids.
        ee.sendEvent("onRoomExtraInfoUpdate", key, value, lastUpdateUserId, lastUpdateTimeMs);
    }

    @Override
    public void onUserVisibilityChanged(boolean visibility, UserVisibilityChangeError error) {
        ee.sendEvent("onUserVisibilityChanged", visibility, error);
    }

    @Override
    public void onSubtitleStateChanged(SubtitleState subtitleState, SubtitleErrorCode errorCode, String message) {
        ee.sendEvent("onSubtitleStateChanged", subtitleState, errorCode, message);
    }

    @Override
    public void onSubtitleMessageReceived(SubtitleMessage[] messages) {
        // Copies six fields per subtitle message: one message yields a one-element list whose map
        // has userId, mode, text, language, sequence and definite. Values go in as read, and since
        // HashMap accepts null values, a null field stays null in the map.
        List<Map<String, Object>> rets = new ArrayList<>();
        for(SubtitleMessage message: messages) {
            Map<String, Object> info = new HashMap<>();
            info.put("userId", message.userId);
            info.put("mode", message.mode);
            info.put("text", message.text);
            info.put("language", message.language);
            info.put("sequence", message.sequence);
            info.put("definite", message.definite);
            rets.add(info);
        }
        // Sent once per callback with the whole batch, not once per message.
        ee.sendEvent("onSubtitleMessageReceived", rets);
    }
}
