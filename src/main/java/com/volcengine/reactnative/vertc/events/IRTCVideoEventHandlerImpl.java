/*
 * Turns callbacks from the RTC engine's video event handler into named events on a BeanFactory
 * event emitter. Nearly every override is a one-line pass-through: it calls sendEvent with the
 * method's own name as the event string, followed by the callback arguments in their original
 * order. The two audio-properties reports work differently. They post a task to the Android main
 * thread, which rebuilds the engine's arrays into nested maps and lists before sending one event.
 * The only state is the emitter held in ee, which is set in the constructor and read by every
 * callback when it runs.
 */
package com.volcengine.reactnative.vertc.events;

import android.os.Handler;
import android.os.Looper;

import com.ss.bytertc.engine.SysStats;
import com.ss.bytertc.engine.data.AudioMixingError;
import com.ss.bytertc.engine.data.AudioMixingState;
import com.ss.bytertc.engine.data.AudioPlaybackDevice;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.DataMessageSourceType;
import com.ss.bytertc.engine.data.DeadLockMsg;
import com.ss.bytertc.engine.data.FrameUpdateInfo;
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.LocalAudioStreamError;
import com.ss.bytertc.engine.data.LocalAudioStreamState;
import com.ss.bytertc.engine.data.MuteState;
import com.ss.bytertc.engine.data.RecordingInfo;
import com.ss.bytertc.engine.data.RecordingProgress;
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteAudioState;
import com.ss.bytertc.engine.data.RemoteAudioStateChangeReason;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.StreamSycnInfoConfig;
import com.ss.bytertc.engine.data.VideoDenoiseMode;
import com.ss.bytertc.engine.data.VideoDenoiseModeChangedReason;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.data.VideoSuperResolutionMode;
import com.ss.bytertc.engine.data.VideoSuperResolutionModeChangedReason;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.AudioDeviceType;
import com.ss.bytertc.engine.type.AudioDumpStatus;
import com.ss.bytertc.engine.type.AudioRecordingErrorCode;
import com.ss.bytertc.engine.type.AudioRecordingState;
import com.ss.bytertc.engine.type.EchoTestResult;
import com.ss.bytertc.engine.type.EffectErrorType;
import com.ss.bytertc.engine.type.FirstFramePlayState;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.HardwareEchoDetectionResult;
import com.ss.bytertc.engine.type.LocalProxyError;
import com.ss.bytertc.engine.type.LocalProxyState;
import com.ss.bytertc.engine.type.LocalProxyType;
import com.ss.bytertc.engine.type.LocalVideoStreamError;
import com.ss.bytertc.engine.type.LocalVideoStreamState;
import com.ss.bytertc.engine.type.NetworkDetectionLinkType;
import com.ss.bytertc.engine.type.NetworkDetectionStopReason;
import com.ss.bytertc.engine.type.PerformanceAlarmMode;
import com.ss.bytertc.engine.type.PerformanceAlarmReason;
import com.ss.bytertc.engine.type.PublicStreamErrorCode;
import com.ss.bytertc.engine.type.RecordingErrorCode;
import com.ss.bytertc.engine.type.RecordingState;
import com.ss.bytertc.engine.type.RemoteStreamSwitch;
import com.ss.bytertc.engine.type.RemoteVideoState;
import com.ss.bytertc.engine.type.RemoteVideoStateChangeReason;
import com.ss.bytertc.engine.type.RenderError;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.type.SEIStreamUpdateEvent;
import com.ss.bytertc.engine.type.SourceWantedData;
import com.ss.bytertc.engine.type.VideoDeviceType;
import com.ss.bytertc.engine.utils.LogUtil;
import com.volcengine.VolcApiEngine.BeanFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclass of IRTCVideoEventHandler, so an instance can be handed to the engine as its event
 * handler. Engine callbacks that are not overridden here fall through to the base class and
 * produce no event from this class.
 */
public class IRTCVideoEventHandlerImpl extends IRTCVideoEventHandler implements BeanFactory.EventReceiver {
    /**
     * The target of every event sent by this class. The field is public and non-final, so it can
     * be replaced after construction. The one-line callbacks read it when they run, and the two
     * posted audio reports read it only when the main thread runs them. If it is null, each
     * pass-through callback throws a NullPointerException, while inside the posted tasks that
     * exception is caught and printed.
     */
    public BeanFactory.EventEmitter ee;

    /**
     * Stores the emitter without checking it for null. Nothing is sent until the engine calls one
     * of the callbacks below.
     */
    public IRTCVideoEventHandlerImpl(BeanFactory.EventEmitter eventEmitter) {
        this.ee = eventEmitter;
    }

    @Override
    public void onError(int err) {
        // The error code is forwarded as a raw int. No enum or message lookup happens on this
        // side.
        ee.sendEvent("onError", err);
    }

    @Override
    public void onDeadLockError(DeadLockMsg msg) {
        // The DeadLockMsg object is handed over as it is, so the emitter decides how its fields
        // are exposed.
        ee.sendEvent("onDeadLockError", msg);
    }

    @Override
    public void onExtensionAccessError(String extension, String app_id) {
        // The extension name comes before app_id, the same order as the parameters.
        ee.sendEvent("onExtensionAccessError", extension, app_id);
    }

    @Override
    public void onLoggerMessage(LogUtil.LogLevel level, String message, Throwable error) {
        // The level enum, the text and the Throwable are passed unconverted, so serializing the
        // Throwable is left to the emitter.
        ee.sendEvent("onLoggerMessage", level, message, error);
    }

    @Override
    public void onWarning(int warn) {
        // Warnings use the same raw-int form as onError, under their own event name.
        ee.sendEvent("onWarning", warn);
    }

    @Override
    public void onActiveSpeaker(String roomId, String uid) {
        // Room id first, then user id; many room-scoped events below use the same order.
        ee.sendEvent("onActiveSpeaker", roomId, uid);
    }

    @Override
    public void onStreamSyncInfoReceived(RemoteStreamKey streamKey, StreamSycnInfoConfig.SyncInfoStreamType streamType, ByteBuffer data) {
        // This class does not copy the ByteBuffer. The receiver gets the engine's buffer with
        // whatever position and limit it arrived with, and reading it relatively may move them.
        ee.sendEvent("onStreamSyncInfoReceived", streamKey, streamType, data);
    }

    @Override
    public void onPushPublicStreamResult(String taskId, String publicStreamId, PublicStreamErrorCode errorCode) {
        // taskId comes first here, unlike the play result below, which carries only the stream id
        // and the error code.
        ee.sendEvent("onPushPublicStreamResult", taskId, publicStreamId, errorCode);
    }

    @Override
    public void onPlayPublicStreamResult(String publicStreamId, PublicStreamErrorCode errorCode) {
        ee.sendEvent("onPlayPublicStreamResult", publicStreamId, errorCode);
    }

    @Override
    public void onPublicStreamSEIMessageReceived(String publicStreamId, ByteBuffer seiMessage, DataMessageSourceType sourceType) {
        // The SEI payload buffer is forwarded uncopied, followed by the source type enum.
        ee.sendEvent("onPublicStreamSEIMessageReceived", publicStreamId, seiMessage, sourceType);
    }

    @Override
    public void onPublicStreamSEIMessageReceivedWithChannel(String publicStreamId, int channelId, ByteBuffer seiMsg) {
        // channelId sits between the stream id and the payload, matching the parameter order. This
        // differs from the non-channel variant above, where the source type comes last.
        ee.sendEvent("onPublicStreamSEIMessageReceivedWithChannel", publicStreamId, channelId, seiMsg);
    }

    @Override
    public void onPublicStreamDataMessageReceived(String publicStreamId, ByteBuffer dataMessage, DataMessageSourceType sourceType) {
        // Same argument shape as the SEI variant: id, uncopied buffer, source type.
        ee.sendEvent("onPublicStreamDataMessageReceived", publicStreamId, dataMessage, sourceType);
    }

    @Override
    public void onUserStartAudioCapture(String roomId, String userId) {
        // Start and stop capture send the same two strings under different event names.
        ee.sendEvent("onUserStartAudioCapture", roomId, userId);
    }

    @Override
    public void onUserStopAudioCapture(String roomId, String userId) {
        ee.sendEvent("onUserStopAudioCapture", roomId, userId);
    }

    @Override
    public void onLocalAudioStateChanged(LocalAudioStreamState state, LocalAudioStreamError error) {
        // State and error are sent as enum objects. Only the two device-state callbacks below
        // convert an enum to its value before sending.
        ee.sendEvent("onLocalAudioStateChanged", state, error);
    }

    @Override
    public void onRemoteAudioStateChanged(RemoteStreamKey streamKey, RemoteAudioState state, RemoteAudioStateChangeReason reason) {
        // The RemoteStreamKey is sent as an object here. The remote audio report below flattens
        // the same kind of key into a map.
        ee.sendEvent("onRemoteAudioStateChanged", streamKey, state, reason);
    }

    @Override
    public void onLocalVideoStateChanged(StreamIndex streamIndex, LocalVideoStreamState state, LocalVideoStreamError error) {
        // StreamIndex comes first and tells the main stream apart from the screen stream for the
        // same state change.
        ee.sendEvent("onLocalVideoStateChanged", streamIndex, state, error);
    }

    @Override
    public void onRemoteVideoStateChanged(RemoteStreamKey streamKey, RemoteVideoState state, RemoteVideoStateChangeReason reason) {
        ee.sendEvent("onRemoteVideoStateChanged", streamKey, state, reason);
    }

    @Override
    public void onRemoteVideoSuperResolutionModeChanged(RemoteStreamKey streamKey, VideoSuperResolutionMode mode, VideoSuperResolutionModeChangedReason reason) {
        // Key, mode and reason are forwarded unchanged, in parameter order.
        ee.sendEvent("onRemoteVideoSuperResolutionModeChanged", streamKey, mode, reason);
    }

    @Override
    public void onVideoDenoiseModeChanged(VideoDenoiseMode mode, VideoDenoiseModeChangedReason reason) {
        ee.sendEvent("onVideoDenoiseModeChanged", mode, reason);
    }

    @Override
    public void onFirstRemoteVideoFrameRendered(RemoteStreamKey streamKey, VideoFrameInfo videoInfo) {
        // Rendered and decoded first-frame events carry identical arguments and differ only in
        // event name.
        ee.sendEvent("onFirstRemoteVideoFrameRendered", streamKey, videoInfo);
    }

    @Override
    public void onFirstRemoteVideoFrameDecoded(RemoteStreamKey streamKey, VideoFrameInfo videoInfo) {
        ee.sendEvent("onFirstRemoteVideoFrameDecoded", streamKey, videoInfo);
    }

    @Override
    public void onLogout(int error) {
        // The error is a raw int, as in onServerParamsSetResult.
        ee.sendEvent("onLogout", error);
    }

    @Override
    public void onServerParamsSetResult(int error) {
        ee.sendEvent("onServerParamsSetResult", error);
    }

    @Override
    public void onGetPeerOnlineStatus(final String peerUserId, int status) {
        // status is forwarded as a raw int. The final modifier on peerUserId has no effect here,
        // because no lambda captures it.
        ee.sendEvent("onGetPeerOnlineStatus", peerUserId, status);
    }

    @Override
    public void onUserMessageReceivedOutsideRoom(final String uid, String message) {
        ee.sendEvent("onUserMessageReceivedOutsideRoom", uid, message);
    }

    @Override
    public void onUserBinaryMessageReceivedOutsideRoom(final String uid, ByteBuffer message) {
        // The binary variant forwards the ByteBuffer uncopied, where the text variant above sends
        // a String.
        ee.sendEvent("onUserBinaryMessageReceivedOutsideRoom", uid, message);
    }

    @Override
    public void onUserMessageSendResultOutsideRoom(long msgId, int error) {
        // msgId is a long and error is an int, in parameter order.
        ee.sendEvent("onUserMessageSendResultOutsideRoom", msgId, error);
    }

    @Override
    public void onServerMessageSendResult(long msgId, int error, ByteBuffer msg) {
        // Adds the reply buffer as a third argument, again without copying it.
        ee.sendEvent("onServerMessageSendResult", msgId, error, msg);
    }

    @Override
    public void onNetworkDetectionResult(NetworkDetectionLinkType type, int quality, int rtt, double lostRate, int bitrate, int jitter) {
        // Six values in fixed order: link type, quality, rtt, lostRate (the only double), bitrate
        // and jitter.
        ee.sendEvent("onNetworkDetectionResult", type, quality, rtt, lostRate, bitrate, jitter);
    }

    @Override
    public void onNetworkDetectionStopped(NetworkDetectionStopReason reason) {
        ee.sendEvent("onNetworkDetectionStopped", reason);
    }

    @Override
    public void onSimulcastSubscribeFallback(RemoteStreamSwitch event) {
        ee.sendEvent("onSimulcastSubscribeFallback", event);
    }

    @Override
    public void onPerformanceAlarms(PerformanceAlarmMode mode, String roomId, PerformanceAlarmReason reason, SourceWantedData data) {
        // The mode, room, reason and SourceWantedData objects are passed unconverted.
        ee.sendEvent("onPerformanceAlarms", mode, roomId, reason, data);
    }

    @Override
    public void onAudioFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
        // The six frame send/play callbacks share one shape: room id, RtcUser object and state
        // enum. Only the event name and the enum type change.
        ee.sendEvent("onAudioFrameSendStateChanged", roomId, user, state);
    }

    @Override
    public void onVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
        ee.sendEvent("onVideoFrameSendStateChanged", roomId, user, state);
    }

    @Override
    public void onScreenVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
        ee.sendEvent("onScreenVideoFrameSendStateChanged", roomId, user, state);
    }

    @Override
    public void onAudioFramePlayStateChanged(String roomId, RtcUser user, FirstFramePlayState state) {
        ee.sendEvent("onAudioFramePlayStateChanged", roomId, user, state);
    }

    @Override
    public void onVideoFramePlayStateChanged(String roomId, RtcUser user, FirstFramePlayState state) {
        ee.sendEvent("onVideoFramePlayStateChanged", roomId, user, state);
    }

    @Override
    public void onScreenVideoFramePlayStateChanged(String roomId, RtcUser user, FirstFramePlayState state) {
        ee.sendEvent("onScreenVideoFramePlayStateChanged", roomId, user, state);
    }

    @Override
    public void onMediaDeviceStateChanged(String deviceId, int deviceType, int deviceState, int deviceError) {
        // Here deviceType is already an int and is passed unchanged.
        ee.sendEvent("onMediaDeviceStateChanged", deviceId, deviceType, deviceState, deviceError);
    }

    @Override
    public void onAudioDeviceStateChanged(String deviceId, AudioDeviceType deviceType, int deviceState, int deviceError) {
        // The AudioDeviceType enum is converted with value() before sending, so the receiver gets
        // its value rather than the enum object. A null deviceType would throw at this call before
        // any event is sent.
        ee.sendEvent("onAudioDeviceStateChanged",
                deviceId,
                deviceType.value(),
                deviceState,
                deviceError);
    }

    @Override
    public void onVideoDeviceStateChanged(String deviceId, VideoDeviceType deviceType, int deviceState, int deviceError) {
        // Same conversion as the audio device callback: VideoDeviceType is sent as its value().
        ee.sendEvent("onVideoDeviceStateChanged",
                deviceId,
                deviceType.value(),
                deviceState,
                deviceError);
    }

    @Override
    public void onMediaDeviceWarning(String deviceId, int deviceType, int deviceWarning) {
        // The integer form of the warning, with deviceType already numeric.
        ee.sendEvent("onMediaDeviceWarning", deviceId, deviceType, deviceWarning);
    }

    @Override
    public void onAudioDeviceWarning(String deviceId, AudioDeviceType deviceType, int deviceWarning) {
        // Sends the AudioDeviceType enum itself, not its value(). The second argument of this
        // event therefore differs in type from the one in onAudioDeviceStateChanged.
        ee.sendEvent("onAudioDeviceWarning", deviceId, deviceType, deviceWarning);
    }

    @Override
    public void onVideoDeviceWarning(String deviceId, VideoDeviceType deviceType, int deviceWarning) {
        // Likewise sends the VideoDeviceType enum object rather than its value.
        ee.sendEvent("onVideoDeviceWarning", deviceId, deviceType, deviceWarning);
    }

    @Override
    public void onHttpProxyState(int errorCode) {
        // The HTTP and HTTPS proxy events each carry only an int code.
        ee.sendEvent("onHttpProxyState", errorCode);
    }

    @Override
    public void onHttpsProxyState(int errorCode) {
        ee.sendEvent("onHttpsProxyState", errorCode);
    }

    @Override
    public void onSocks5ProxyState(int errorCode, String ip, String port, String userName, String password) {
        // All five arguments, including userName and password, are forwarded unchanged and in
        // parameter order.
        ee.sendEvent("onSocks5ProxyState", errorCode, ip, port, userName, password);
    }

    @Override
    public void onRecordingStateUpdate(StreamIndex streamIndex, RecordingState state, RecordingErrorCode errorCode, RecordingInfo recordingInfo) {
        // Four arguments: stream index, state, error code and the RecordingInfo object.
        ee.sendEvent("onRecordingStateUpdate", streamIndex, state, errorCode, recordingInfo);
    }

    @Override
    public void onRecordingProgressUpdate(StreamIndex streamIndex, RecordingProgress progress, RecordingInfo recordingInfo) {
        // Progress events reuse the RecordingInfo object alongside a RecordingProgress object.
        ee.sendEvent("onRecordingProgressUpdate", streamIndex, progress, recordingInfo);
    }

    @Override
    public void onAudioRecordingStateUpdate(AudioRecordingState state, AudioRecordingErrorCode errorCode) {
        ee.sendEvent("onAudioRecordingStateUpdate", state, errorCode);
    }

    @Override
    public void onAudioMixingStateChanged(int mixId, AudioMixingState state, AudioMixingError error) {
        // mixId comes first so the receiver can tell concurrent mixes apart. State and error
        // follow as enums.
        ee.sendEvent("onAudioMixingStateChanged", mixId, state, error);
    }

    @Override
    public void onAudioMixingPlayingProgress(int mixId, long progress) {
        // progress is a long, forwarded as it is.
        ee.sendEvent("onAudioMixingPlayingProgress", mixId, progress);
    }

    @Override
    public void onLocalAudioPropertiesReport(LocalAudioPropertiesInfo[] audioPropertiesInfos) {
        // A new Handler bound to the main Looper is created for every report. The map building
        // below runs later on the main thread, so this callback returns to the engine at once.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The lambda captures the engine's array reference. Its elements are read only when the
        // task runs, after this method has already returned.
        mainHandler.post(() -> {
            // Any exception while building or sending is caught and printed, and the whole report
            // is dropped rather than sent in part. That includes a NullPointerException from a
            // null entry or spectrum, and anything thrown by sendEvent.
            try {
                // Holds one map per array entry, in array order. An empty array produces an empty
                // list, which is still sent.
                ArrayList<Object> listParam = new ArrayList<>();
                for (LocalAudioPropertiesInfo localInfo : audioPropertiesInfos) {
                    Map<String, Object> infoParam = new HashMap<>();
                    Map<String, Object> audioPropertiesParam = new HashMap<>();
                    // Sized to the spectrum length so that the copy loop never has to grow it.
                    List<Float> floatList = new ArrayList<>(localInfo.audioPropertiesInfo.spectrum.length);

                    // Copies each float into a boxed list in the same order. For example, a
                    // spectrum of {0.1f, 0.5f, 0.2f} becomes a three-element List<Float>.
                    for (int i = 0; i < localInfo.audioPropertiesInfo.spectrum.length; i++) {
                        floatList.add(localInfo.audioPropertiesInfo.spectrum[i]);
                    }
                    // streamIndex is stored as the StreamIndex object, not converted to a number.
                    infoParam.put("streamIndex", localInfo.streamIndex);
                    // The keys mirror the field names of audioPropertiesInfo, and each value is
                    // read directly without scaling.
                    audioPropertiesParam.put("linearVolume", localInfo.audioPropertiesInfo.linearVolume);
                    audioPropertiesParam.put("nonlinearVolume", localInfo.audioPropertiesInfo.nonlinearVolume);
                    audioPropertiesParam.put("spectrum", floatList);
                    audioPropertiesParam.put("vad", localInfo.audioPropertiesInfo.vad);
                    audioPropertiesParam.put("voicePitch", localInfo.audioPropertiesInfo.voicePitch);
                    audioPropertiesParam.put("deviceLoopDelay", localInfo.audioPropertiesInfo.deviceLoopDelay);

                    // Each entry ends up as {streamIndex, audioPropertiesInfo: {linearVolume,
                    // nonlinearVolume, spectrum, vad, voicePitch, deviceLoopDelay}}.
                    infoParam.put("audioPropertiesInfo", audioPropertiesParam);
                    listParam.add(infoParam);
                }
                // Sent once with the whole list as a single argument, not once per stream.
                ee.sendEvent("onLocalAudioPropertiesReport", listParam);
            } catch (Exception ex) {
                // The failure is only printed. No error event reaches the emitter.
                ex.printStackTrace();
            }
        });
    }

    @Override
    public void onAudioPlaybackDeviceTestVolume(int volume) {
        // The test volume is forwarded as a plain int.
        ee.sendEvent("onAudioPlaybackDeviceTestVolume", volume);
    }

    @Override
    public void onRemoteAudioPropertiesReport(RemoteAudioPropertiesInfo[] audioPropertiesInfos, int totalRemoteVolume) {
        // Same main-thread posting as the local report. Each call creates its own Handler, and the
        // work runs after this method returns.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                ArrayList<Object> listParam = new ArrayList<>();
                // One map per remote stream, in the engine's array order. An empty array still
                // sends an empty list together with the total volume.
                for (RemoteAudioPropertiesInfo remoteInfo : audioPropertiesInfos) {
                    Map<String, Object> infoParam = new HashMap<>();
                    Map<String, Object> streamKeyParam = new HashMap<>();
                    Map<String, Object> audioPropertiesParam = new HashMap<>();
                    // The spectrum is copied into a pre-sized boxed list, as in the local report.
                    List<Float> floatList = new ArrayList<>(remoteInfo.audioPropertiesInfo.spectrum.length);

                    for (int i = 0; i < remoteInfo.audioPropertiesInfo.spectrum.length; i++) {
                        floatList.add(remoteInfo.audioPropertiesInfo.spectrum[i]);
                    }

                    // The streamKey fields are copied into a nested map with roomId, userId and
                    // streamIndex, instead of passing the RemoteStreamKey object as the one-line
                    // callbacks do.
                    streamKeyParam.put("roomId", remoteInfo.streamKey.roomId);
                    streamKeyParam.put("userId", remoteInfo.streamKey.userId);
                    streamKeyParam.put("streamIndex", remoteInfo.streamKey.streamIndex);
                    infoParam.put("streamKey", streamKeyParam);

                    // Audio properties use the same six keys as the local report, so one parser
                    // can read both.
                    audioPropertiesParam.put("linearVolume", remoteInfo.audioPropertiesInfo.linearVolume);
                    audioPropertiesParam.put("nonlinearVolume", remoteInfo.audioPropertiesInfo.nonlinearVolume);
                    audioPropertiesParam.put("spectrum", floatList);
                    audioPropertiesParam.put("vad", remoteInfo.audioPropertiesInfo.vad);
                    audioPropertiesParam.put("voicePitch", remoteInfo.audioPropertiesInfo.voicePitch);
                    audioPropertiesParam.put("deviceLoopDelay", remoteInfo.audioPropertiesInfo.deviceLoopDelay);

                    // Each entry ends up as {streamKey: {roomId, userId, streamIndex},
                    // audioPropertiesInfo: {...}}.
                    infoParam.put("audioPropertiesInfo", audioPropertiesParam);
                    listParam.add(infoParam);
                }
                // totalRemoteVolume follows the list as a second argument. It comes from the
                // callback parameter and is not computed from the entries.
                ee.sendEvent("onRemoteAudioPropertiesReport", listParam, totalRemoteVolume);
            } catch (Exception ex) {
                // As in the local report, a failure is printed and nothing is sent for this
                // report.
                ex.printStackTrace();
            }
        });
    }

    @Override
    public void onLoginResult(String uid, int error, int elapsed) {
        // uid, error and elapsed are forwarded in parameter order, the last two as raw ints.
        ee.sendEvent("onLoginResult", uid, error, elapsed);
    }

    @Override
    public void onFirstLocalVideoFrameCaptured(StreamIndex streamIndex, VideoFrameInfo videoInfo) {
        ee.sendEvent("onFirstLocalVideoFrameCaptured", streamIndex, videoInfo);
    }

    @Override
    public void onLocalVideoSizeChanged(StreamIndex streamIndex, VideoFrameInfo videoInfo) {
        // The local size change carries a StreamIndex, while the remote variant below carries a
        // RemoteStreamKey.
        ee.sendEvent("onLocalVideoSizeChanged", streamIndex, videoInfo);
    }

    @Override
    public void onRemoteVideoSizeChanged(RemoteStreamKey streamKey, VideoFrameInfo videoInfo) {
        ee.sendEvent("onRemoteVideoSizeChanged", streamKey, videoInfo);
    }

    @Override
    public void onConnectionStateChanged(int previousState, int currentState) {
        // Both states are raw ints, previous before current.
        ee.sendEvent("onConnectionStateChanged", previousState, currentState);
    }

    @Override
    public void onAudioPlaybackDeviceChanged(AudioPlaybackDevice device) {
        // The AudioPlaybackDevice enum is sent as an object, as is AudioRoute in the next
        // callback.
        ee.sendEvent("onAudioPlaybackDeviceChanged", device);
    }

    @Override
    public void onAudioRouteChanged(AudioRoute route) {
        ee.sendEvent("onAudioRouteChanged", route);
    }

    @Override
    public void onFirstLocalAudioFrame(StreamIndex streamIndex) {
        ee.sendEvent("onFirstLocalAudioFrame", streamIndex);
    }

    @Override
    public void onFirstRemoteAudioFrame(RemoteStreamKey streamKey) {
        // The first remote audio frame is identified only by its stream key object.
        ee.sendEvent("onFirstRemoteAudioFrame", streamKey);
    }

    @Override
    public void onLogReport(String logType, JSONObject logInfo) {
        // logInfo is passed as the JSONObject instance, not as a string.
        ee.sendEvent("onLogReport", logType, logInfo);
    }

    @Override
    public void onSEIMessageReceived(RemoteStreamKey streamKey, ByteBuffer message) {
        // The SEI buffer is forwarded uncopied, as with the other ByteBuffer callbacks.
        ee.sendEvent("onSEIMessageReceived", streamKey, message);
    }

    @Override
    public void onSEIStreamUpdate(RemoteStreamKey streamKey, SEIStreamUpdateEvent event) {
        ee.sendEvent("onSEIStreamUpdate", streamKey, event);
    }

    @Override
    public void onFirstPublicStreamVideoFrameDecoded(String publicStreamId, VideoFrameInfo videoInfo) {
        // Public-stream first-frame events are keyed by the public stream id string, not by a
        // RemoteStreamKey.
        ee.sendEvent("onFirstPublicStreamVideoFrameDecoded", publicStreamId, videoInfo);
    }

    @Override
    public void onFirstPublicStreamAudioFrame(String publicStreamId) {
        ee.sendEvent("onFirstPublicStreamAudioFrame", publicStreamId);
    }

    @Override
    public void onEchoTestResult(EchoTestResult result) {
        // The echo test result enum is forwarded as it is.
        ee.sendEvent("onEchoTestResult", result);
    }

    @Override
    public void onCloudProxyConnected(int interval) {
        // interval is forwarded as a raw int.
        ee.sendEvent("onCloudProxyConnected", interval);
    }

    @Override
    public void onAudioDumpStateChanged(AudioDumpStatus audioStatus) {
        ee.sendEvent("onAudioDumpStateChanged", audioStatus);
    }

    /**
     * Only calls the base implementation, so no event is emitted for time synchronization.
     */
    @Override
    public void onNetworkTimeSynchronized() {
        super.onNetworkTimeSynchronized();
    }

    @Override
    public void onNetworkTypeChanged(int type) {
        // The network type is forwarded as a raw int.
        ee.sendEvent("onNetworkTypeChanged", type);
    }

    @Override
    public void onLicenseWillExpire(int daysLeft) {
        // daysLeft is a plain int, with no threshold checks on this side.
        ee.sendEvent("onLicenseWillExpire", daysLeft);
    }

    @Override
    public void onInvokeExperimentalAPI(String json) {
        // The experimental API payload stays a JSON string and is not parsed here.
        ee.sendEvent("onInvokeExperimentalAPI", json);
    }

    @Override
    public void onHardwareEchoDetectionResult(HardwareEchoDetectionResult status) {
        ee.sendEvent("onHardwareEchoDetectionResult", status);
    }

    @Override
    public void onLocalProxyStateChanged(LocalProxyType localProxyType, LocalProxyState localProxyState, LocalProxyError localProxyError) {
        // Type, state and error enums are forwarded in parameter order.
        ee.sendEvent("onLocalProxyStateChanged", localProxyType, localProxyState, localProxyError);
    }

    @Override
    public void onEffectError(EffectErrorType errorCode, String error) {
        // The error enum comes first, then the descriptive string.
        ee.sendEvent("onEffectError", errorCode, error);
    }

    @Override
    public void onRemoteRenderError(RemoteStreamKey streamKey, RenderError errorCode, String error) {
        // The stream key object, the RenderError enum and the text are passed unchanged.
        ee.sendEvent("onRemoteRenderError", streamKey, errorCode, error);
    }

    @Override
    public void onExternalScreenFrameUpdate(FrameUpdateInfo info) {
        // The FrameUpdateInfo object is forwarded without conversion.
        ee.sendEvent("onExternalScreenFrameUpdate", info);
    }

    @Override
    public void onSysStats(SysStats sysStats) {
        // The SysStats object is forwarded as it is, so the receiver reads its fields.
        ee.sendEvent("onSysStats", sysStats);
    }

    @Override
    public void onUserMuteAudio(String roomId, String userId, MuteState muteState) {
        // Mute events carry the MuteState enum after the room and user ids.
        ee.sendEvent("onUserMuteAudio", roomId, userId, muteState);
    }

    @Override
    public void onUserMuteVideo(String roomId, String userId, MuteState muteState) {
        ee.sendEvent("onUserMuteVideo", roomId, userId, muteState);
    }

    @Override
    public void onUserStartVideoCapture(String roomId, String userId) {
        // Video capture start and stop mirror the audio capture pair above, using the same two
        // string arguments.
        ee.sendEvent("onUserStartVideoCapture", roomId, userId);
    }

    @Override
    public void onUserStopVideoCapture(String roomId, String userId) {
        ee.sendEvent("onUserStopVideoCapture", roomId, userId);
    }

    @Override
    public void onCreateRoomStateChanged(String roomId, int state) {
        // The room id is followed by the state as a raw int.
        ee.sendEvent("onCreateRoomStateChanged", roomId, state);
    }
}
