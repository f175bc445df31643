// Stand-in for the ByteRTC engine's IRTCVideoEventHandler (not served by any registry): only the callbacks the app overrides.
package com.ss.bytertc.engine.handler;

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
import java.nio.ByteBuffer;
import org.json.JSONObject;

public abstract class IRTCVideoEventHandler {
    public void onError(int err) {}
    public void onDeadLockError(DeadLockMsg msg) {}
    public void onExtensionAccessError(String extension, String app_id) {}
    public void onLoggerMessage(LogUtil.LogLevel level, String message, Throwable error) {}
    public void onWarning(int warn) {}
    public void onActiveSpeaker(String roomId, String uid) {}
    public void onStreamSyncInfoReceived(RemoteStreamKey streamKey, StreamSycnInfoConfig.SyncInfoStreamType streamType, ByteBuffer data) {}
    public void onPushPublicStreamResult(String taskId, String publicStreamId, PublicStreamErrorCode errorCode) {}
    public void onPlayPublicStreamResult(String publicStreamId, PublicStreamErrorCode errorCode) {}
    public void onPublicStreamSEIMessageReceived(String publicStreamId, ByteBuffer seiMessage, DataMessageSourceType sourceType) {}
    public void onPublicStreamSEIMessageReceivedWithChannel(String publicStreamId, int channelId, ByteBuffer seiMsg) {}
    public void onPublicStreamDataMessageReceived(String publicStreamId, ByteBuffer dataMessage, DataMessageSourceType sourceType) {}
    public void onUserStartAudioCapture(String roomId, String userId) {}
    public void onUserStopAudioCapture(String roomId, String userId) {}
    public void onLocalAudioStateChanged(LocalAudioStreamState state, LocalAudioStreamError error) {}
    public void onRemoteAudioStateChanged(RemoteStreamKey streamKey, RemoteAudioState state, RemoteAudioStateChangeReason reason) {}
    public void onLocalVideoStateChanged(StreamIndex streamIndex, LocalVideoStreamState state, LocalVideoStreamError error) {}
    public void onRemoteVideoStateChanged(RemoteStreamKey streamKey, RemoteVideoState state, RemoteVideoStateChangeReason reason) {}
    public void onRemoteVideoSuperResolutionModeChanged(RemoteStreamKey streamKey, VideoSuperResolutionMode mode, VideoSuperResolutionModeChangedReason reason) {}
    public void onVideoDenoiseModeChanged(VideoDenoiseMode mode, VideoDenoiseModeChangedReason reason) {}
    public void onFirstRemoteVideoFrameRendered(RemoteStreamKey streamKey, VideoFrameInfo videoInfo) {}
    public void onFirstRemoteVideoFrameDecoded(RemoteStreamKey streamKey, VideoFrameInfo videoInfo) {}
    public void onLogout(int error) {}
    public void onServerParamsSetResult(int error) {}
    public void onGetPeerOnlineStatus(String peerUserId, int status) {}
    public void onUserMessageReceivedOutsideRoom(String uid, String message) {}
    public void onUserBinaryMessageReceivedOutsideRoom(String uid, ByteBuffer message) {}
    public void onUserMessageSendResultOutsideRoom(long msgId, int error) {}
    public void onServerMessageSendResult(long msgId, int error, ByteBuffer msg) {}
    public void onNetworkDetectionResult(NetworkDetectionLinkType type, int quality, int rtt, double lostRate, int bitrate, int jitter) {}
    public void onNetworkDetectionStopped(NetworkDetectionStopReason reason) {}
    public void onSimulcastSubscribeFallback(RemoteStreamSwitch event) {}
    public void onPerformanceAlarms(PerformanceAlarmMode mode, String roomId, PerformanceAlarmReason reason, SourceWantedData data) {}
    public void onAudioFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {}
    public void onVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {}
    public void onScreenVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {}
    public void onAudioFramePlayStateChanged(String roomId, RtcUser user, FirstFramePlayState state) {}
    public void onVideoFramePlayStateChanged(String roomId, RtcUser user, FirstFramePlayState state) {}
    public void onScreenVideoFramePlayStateChanged(String roomId, RtcUser user, FirstFramePlayState state) {}
    public void onMediaDeviceStateChanged(String deviceId, int deviceType, int deviceState, int deviceError) {}
    public void onAudioDeviceStateChanged(String deviceId, AudioDeviceType deviceType, int deviceState, int deviceError) {}
    public void onVideoDeviceStateChanged(String deviceId, VideoDeviceType deviceType, int deviceState, int deviceError) {}
    public void onMediaDeviceWarning(String deviceId, int deviceType, int deviceWarning) {}
    public void onAudioDeviceWarning(String deviceId, AudioDeviceType deviceType, int deviceWarning) {}
    public void onVideoDeviceWarning(String deviceId, VideoDeviceType deviceType, int deviceWarning) {}
    public void onHttpProxyState(int errorCode) {}
    public void onHttpsProxyState(int errorCode) {}
    public void onSocks5ProxyState(int errorCode, String ip, String port, String userName, String password) {}
    public void onRecordingStateUpdate(StreamIndex streamIndex, RecordingState state, RecordingErrorCode errorCode, RecordingInfo recordingInfo) {}
    public void onRecordingProgressUpdate(StreamIndex streamIndex, RecordingProgress progress, RecordingInfo recordingInfo) {}
    public void onAudioRecordingStateUpdate(AudioRecordingState state, AudioRecordingErrorCode errorCode) {}
    public void onAudioMixingStateChanged(int mixId, AudioMixingState state, AudioMixingError error) {}
    public void onAudioMixingPlayingProgress(int mixId, long progress) {}
    public void onLocalAudioPropertiesReport(LocalAudioPropertiesInfo[] audioPropertiesInfos) {}
    public void onAudioPlaybackDeviceTestVolume(int volume) {}
    public void onRemoteAudioPropertiesReport(RemoteAudioPropertiesInfo[] audioPropertiesInfos, int totalRemoteVolume) {}
    public void onLoginResult(String uid, int error, int elapsed) {}
    public void onFirstLocalVideoFrameCaptured(StreamIndex streamIndex, VideoFrameInfo videoInfo) {}
    public void onLocalVideoSizeChanged(StreamIndex streamIndex, VideoFrameInfo videoInfo) {}
    public void onRemoteVideoSizeChanged(RemoteStreamKey streamKey, VideoFrameInfo videoInfo) {}
    public void onConnectionStateChanged(int previousState, int currentState) {}
    public void onAudioPlaybackDeviceChanged(AudioPlaybackDevice device) {}
    public void onAudioRouteChanged(AudioRoute route) {}
    public void onFirstLocalAudioFrame(StreamIndex streamIndex) {}
    public void onFirstRemoteAudioFrame(RemoteStreamKey streamKey) {}
    public void onLogReport(String logType, JSONObject logInfo) {}
    public void onSEIMessageReceived(RemoteStreamKey streamKey, ByteBuffer message) {}
    public void onSEIStreamUpdate(RemoteStreamKey streamKey, SEIStreamUpdateEvent event) {}
    public void onFirstPublicStreamVideoFrameDecoded(String publicStreamId, VideoFrameInfo videoInfo) {}
    public void onFirstPublicStreamAudioFrame(String publicStreamId) {}
    public void onEchoTestResult(EchoTestResult result) {}
    public void onCloudProxyConnected(int interval) {}
    public void onAudioDumpStateChanged(AudioDumpStatus audioStatus) {}
    public void onNetworkTimeSynchronized() {}
    public void onNetworkTypeChanged(int type) {}
    public void onLicenseWillExpire(int daysLeft) {}
    public void onInvokeExperimentalAPI(String json) {}
    public void onHardwareEchoDetectionResult(HardwareEchoDetectionResult status) {}
    public void onLocalProxyStateChanged(LocalProxyType localProxyType, LocalProxyState localProxyState, LocalProxyError localProxyError) {}
    public void onEffectError(EffectErrorType errorCode, String error) {}
    public void onRemoteRenderError(RemoteStreamKey streamKey, RenderError errorCode, String error) {}
    public void onExternalScreenFrameUpdate(FrameUpdateInfo info) {}
    public void onSysStats(SysStats sysStats) {}
    public void onUserMuteAudio(String roomId, String userId, MuteState muteState) {}
    public void onUserMuteVideo(String roomId, String userId, MuteState muteState) {}
    public void onUserStartVideoCapture(String roomId, String userId) {}
    public void onUserStopVideoCapture(String roomId, String userId) {}
    public void onCreateRoomStateChanged(String roomId, int state) {}
}
