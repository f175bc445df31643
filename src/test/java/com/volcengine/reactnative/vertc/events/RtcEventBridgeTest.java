/*
 * Checks that the RTC room and video event handlers pass each callback on to a
 * BeanFactory.EventEmitter as an event name plus an argument array. The emitter lambda appends to
 * names and args in step, so args.get(i) always belongs to names.get(i). Array callbacks are
 * expected to arrive as a single List of Maps in array order. Audio property reports are expected
 * to be posted to the main looper, so that test idles Robolectric's main looper before reading.
 * The helpers fill the SDK data objects with fixed values that the expected maps repeat.
 */
package com.volcengine.reactnative.vertc.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioPropertiesInfo;
import com.ss.bytertc.engine.data.ForwardStreamEventInfo;
import com.ss.bytertc.engine.data.ForwardStreamStateInfo;
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.SubtitleMessage;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.runtime.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtcEventBridgeTest {
    private final List<String> names = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test method, so names and args start empty in every
     * test.
     */
    private final BeanFactory.EventEmitter emitter = (event, a) -> { names.add(event); args.add(a); };

    @Test
    public void initRegistersBothHandlersAndTheJsonAbleTypesOnce() {
        ClassHelper.init();
        // The count after the first init is the baseline; the same count after the second init
        // shows that repeating init registers no class twice.
        int registered = Util.JsonAbleClass.size();
        assertTrue(Util.JsonAbleClass.contains(SubtitleMessage.class));
        assertTrue(Util.JsonAbleClass.contains(IRTCVideoEventHandler.class));
        ClassHelper.init();
        assertEquals(registered, Util.JsonAbleClass.size());

        // After init, asking BeanFactory for each handler interface is expected to give the
        // matching Impl, built around the given emitter.
        Object video = BeanFactory.create(IRTCVideoEventHandler.class, emitter);
        Object room = BeanFactory.create(IRTCRoomEventHandler.class, emitter);
        assertTrue(video instanceof IRTCVideoEventHandlerImpl);
        assertTrue(room instanceof IRTCRoomEventHandlerImpl);

        // Scalar callbacks should pass their arguments through unchanged, in call order: the same
        // UserInfo instance and the boxed ints.
        UserInfo user = new UserInfo();
        ((IRTCRoomEventHandler) room).onUserJoined(user, 5);
        ((IRTCRoomEventHandler) room).onRoomStateChanged("r", "u", 1, "x");
        ((IRTCVideoEventHandler) video).onConnectionStateChanged(3, 4);
        assertEquals(List.of("onUserJoined", "onRoomStateChanged", "onConnectionStateChanged"), names);
        // assertArrayEquals compares the elements with equals, so the UserInfo here is the same
        // object that was passed in.
        assertArrayEquals(new Object[] {user, 5}, args.get(0));
        assertArrayEquals(new Object[] {"r", "u", 1, "x"}, args.get(1));
        assertArrayEquals(new Object[] {3, 4}, args.get(2));
    }

    @Test
    public void roomArrayCallbacksAreSentAsListsOfMapsInArrayOrder() {
        // Built directly around the emitter, so this test needs no BeanFactory registration.
        IRTCRoomEventHandlerImpl room = new IRTCRoomEventHandlerImpl(emitter);
        // Two entries show that the list follows array order: a, then b.
        room.onForwardStreamStateChanged(new ForwardStreamStateInfo[] {state("a", 1, 0), state("b", 2, 7)});
        ForwardStreamEventInfo event = new ForwardStreamEventInfo();
        event.roomId = "a";
        event.event = 3;
        room.onForwardStreamEvent(new ForwardStreamEventInfo[] {event});
        SubtitleMessage message = new SubtitleMessage();
        message.userId = "u";
        message.mode = 1;
        message.text = "hi";
        message.language = "en";
        message.sequence = 9;
        message.definite = true;
        room.onSubtitleMessageReceived(new SubtitleMessage[] {message});
        // An empty array must still emit, with an empty list as its only argument.
        room.onForwardStreamStateChanged(new ForwardStreamStateInfo[0]);

        assertEquals(List.of("onForwardStreamStateChanged", "onForwardStreamEvent",
                "onSubtitleMessageReceived", "onForwardStreamStateChanged"), names);
        // The whole array becomes one argument, not one argument per element.
        assertEquals(1, args.get(0).length);
        // Map.equals fails on any extra or missing key, so each map must hold exactly the listed
        // fields.
        assertEquals(List.of(Map.of("roomId", "a", "state", 1, "error", 0),
                Map.of("roomId", "b", "state", 2, "error", 7)), args.get(0)[0]);
        assertEquals(List.of(Map.of("roomId", "a", "event", 3)), args.get(1)[0]);
        assertEquals(List.of(Map.of("userId", "u", "mode", 1, "text", "hi", "language", "en",
                "sequence", 9, "definite", true)), args.get(2)[0]);
        assertEquals(List.of(), args.get(3)[0]);
    }

    @Test
    public void audioReportsAreSentFromTheMainLooperAndDroppedOnANullSpectrum() {
        IRTCVideoEventHandlerImpl video = new IRTCVideoEventHandlerImpl(emitter);
        // The float spectrum is expected as a List<Float>, so 0.5f and 1.5f compare as boxed
        // Floats.
        video.onLocalAudioPropertiesReport(new LocalAudioPropertiesInfo[] {local(new float[] {0.5f, 1.5f})});
        video.onRemoteAudioPropertiesReport(new RemoteAudioPropertiesInfo[] {remote(new float[] {0.5f, 1.5f})}, 42);
        // Nothing is emitted synchronously, because the reports wait on the main looper.
        assertTrue(names.isEmpty());

        // idle runs every task posted so far on the paused main looper, which delivers both
        // reports in the order they were posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onLocalAudioPropertiesReport", "onRemoteAudioPropertiesReport"), names);
        // These values repeat what props() sets; both local and remote entries go through props(),
        // so one map serves for both.
        Map<String, Object> props = Map.of("linearVolume", 10, "nonlinearVolume", 20,
                "spectrum", List.of(0.5f, 1.5f), "vad", 1, "voicePitch", 220.0, "deviceLoopDelay", 30);
        assertEquals(1, args.get(0).length);
        assertEquals(List.of(Map.of("streamIndex", StreamIndex.STREAM_INDEX_MAIN, "audioPropertiesInfo", props)),
                args.get(0)[0]);
        // The remote stream key is nested as its own map, and streamIndex stays the enum value,
        // not a string or an int.
        Map<String, Object> key = Map.of("roomId", "r", "userId", "u", "streamIndex", StreamIndex.STREAM_INDEX_SCREEN);
        assertEquals(List.of(Map.of("streamKey", key, "audioPropertiesInfo", props)), args.get(1)[0]);
        // The remote report's extra int is passed through unchanged as the second argument.
        assertEquals(42, args.get(1)[1]);

        // A null spectrum on any entry drops the whole report (the impl catches and prints the NPE).
        video.onLocalAudioPropertiesReport(new LocalAudioPropertiesInfo[] {local(new float[] {1f}), local(null)});
        // A single entry with a null spectrum is enough to drop the remote report.
        video.onRemoteAudioPropertiesReport(new RemoteAudioPropertiesInfo[] {remote(null)}, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The count is still 2 from the first pair, so neither report carrying a null spectrum
        // reached the emitter, even the local one whose first entry was valid.
        assertEquals(2, names.size());
    }

    private static ForwardStreamStateInfo state(String roomId, int state, int error) {
        ForwardStreamStateInfo info = new ForwardStreamStateInfo();
        info.roomId = roomId;
        info.state = state;
        info.error = error;
        return info;
    }

    /**
     * Shared by local() and remote(), so both expected maps can use the same props values.
     */
    private static AudioPropertiesInfo props(float[] spectrum) {
        AudioPropertiesInfo info = new AudioPropertiesInfo();
        info.linearVolume = 10;
        info.nonlinearVolume = 20;
        info.spectrum = spectrum;
        info.vad = 1;
        info.voicePitch = 220.0;
        info.deviceLoopDelay = 30;
        return info;
    }

    private static LocalAudioPropertiesInfo local(float[] spectrum) {
        LocalAudioPropertiesInfo info = new LocalAudioPropertiesInfo();
        info.streamIndex = StreamIndex.STREAM_INDEX_MAIN;
        info.audioPropertiesInfo = props(spectrum);
        return info;
    }

    private static RemoteAudioPropertiesInfo remote(float[] spectrum) {
        RemoteAudioPropertiesInfo info = new RemoteAudioPropertiesInfo();
        info.streamKey = new RemoteStreamKey();
        info.streamKey.roomId = "r";
        info.streamKey.userId = "u";
        info.streamKey.streamIndex = StreamIndex.STREAM_INDEX_SCREEN;
        info.audioPropertiesInfo = props(spectrum);
        return info;
    }
}
