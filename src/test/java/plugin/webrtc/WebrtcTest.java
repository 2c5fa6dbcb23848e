/*
 * Drives the call plug-in module from Lua and checks two things: the events delivered to the Lua
 * listener, and, by reflection, the Java objects behind a room, namely peer connections, the media
 * stream and audio tracks. It also checks the speaker and the microphone permission through
 * Android's shadows. Each test builds its setup by concatenating the START, ROOM and CALL_A
 * chunks, and later lua calls in the same test reuse their globals.
 */
package plugin.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import java.lang.reflect.Field;
import java.util.Map;

import host.LuaTestBase;

public class WebrtcTest extends LuaTestBase {
    /**
     * The listener appends every event to the global events table. find returns the first event
     * whose field equals the value, or nil. The JSON strings are the signalling messages fed to
     * the module.
     */
    private static final String START = "webrtc = require 'plugin.webrtc'\n"
            + "events = {}\n"
            + "webrtc.init(function(event) events[#events + 1] = event end, 'me')\n"
            + "function find(field, value) for _, e in ipairs(events) do if e[field] == value then return e end end end\n"
            + "initiator = '{\"params\":{\"is_initiator\":true}}'\n"
            + "offer = '{\"type\":\"offer\",\"sdp\":\"m=audio 9 RTP/SAVPF 111\"}'\n"
            + "answer = '{\"type\":\"answer\",\"sdp\":\"m=audio 9 RTP/SAVPF 111\"}'\n"
            + "candidate = '{\"type\":\"candidate\",\"label\":\"0\",\"id\":\"audio\",\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 9 typ host\"}'\n";
    /**
     * ROOM adds a created room, and CALL_A adds a peer whose join response marks it as initiator.
     */
    private static final String ROOM = START + "webrtc.createRoom('room1')\n";
    private static final String CALL_A = ROOM + "webrtc.response('room1', 'peerA', 'p1', initiator)\n";

    /**
     * getDeclaredField sees only fields declared by the object's own class, so a field inherited
     * from a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Walks the manager's rooms map, then the room's peers map, then the peer's client. It returns
     * null for an absent peer, but the room itself must exist or field is called on null.
     */
    private static WebrtcClient client(String room, String peer) throws Exception {
        Object peers = field(((Map<?, ?>) field(WebrtcManager.getInstance(), "rooms")).get(room), "peers");
        Object found = ((Map<?, ?>) peers).get(peer);
        return found == null ? null : (WebrtcClient) field(found, "client");
    }

    /**
     * Always looks in room1, and the peer must have a client.
     */
    private static PeerConnection connection(String peer) throws Exception {
        return (PeerConnection) field(client("room1", peer), "peerConnection");
    }

    private AudioManager audioManager() {
        return activity.getSystemService(AudioManager.class);
    }

    @Test
    public void initKeepsTheListenerAndLoginSetsTheClientId() {
        // A second init with a plain function must fail, and connectAfterLogin replaces the client
        // id given to init, as the offer's sender shows next.
        lua(START + "assert(not pcall(webrtc.init, print))\n"
                + "webrtc.connectAfterLogin('me2')\n"
                + "webrtc.createRoom('room1')\n"
                + "webrtc.response('room1', 'peerA', 'p1', initiator)");
        lua("assert(find('type', 'offer').sender == 'me2')");
    }

    @Test
    public void createRoomTearsDownTheEarlierRoomAndTurnsTheSpeakerOn() throws Exception {
        lua(CALL_A);
        // Kept before createRoom so its state can still be checked after the room holding it is
        // gone.
        PeerConnection earlier = connection("peerA");
        // Switched off first so the final assertion proves createRoom turned it back on.
        audioManager().setSpeakerphoneOn(false);
        // Clearing events ensures the request found next comes from the new room.
        lua("events = {}\nwebrtc.createRoom('room2')");
        lua("assert(find('request', 'true'))");
        assertEquals(PeerConnection.IceConnectionState.CLOSED, earlier.iceConnectionState());
        assertTrue(audioManager().isSpeakerphoneOn());
    }

    @Test
    public void anInitiatorSendsAnOfferAnActivateRequestAndCandidates() {
        lua(CALL_A);
        // The initiator's offer carries signal 'true', the sender id from init and the peer id
        // from the response.
        lua("local o = find('type', 'offer')\n"
                + "assert(o.sdp:find('m=audio') and o.of == 'peerA' and o.sender == 'me' and o.peerId == 'p1' and o.signal == 'true')\n"
                + "assert(find('route', 'activate').request == 'true')\n"
                + "local c = find('type', 'candidate')\n"
                + "assert(c.label == '0' and c.id == 'audio' and c.candidate:find('typ host'))");
    }

    @Test
    public void aNonInitiatorAppliesTheOfferBeforeEarlierCandidatesAndAnswers() {
        // The join response queues a candidate before the offer. %q quotes each JSON string so it
        // can sit inside the messages array.
        lua(ROOM + "webrtc.response('room1', 'peerB', 'p2', '{\"params\":{\"is_initiator\":false,\"messages\":['"
                + " .. string.format('%q', candidate) .. ',' .. string.format('%q', offer) .. ']}}')");
        lua("local a = find('type', 'answer')\n"
                + "assert(a.of == 'peerB' and a.sdp:find('m=audio') and a.signal == nil)\n"
                + "assert(find('message', 'c : CONNECTED').of == 'peerB')");
    }

    @Test
    public void aNonInitiatorWithoutMessagesMakesNoConnection() throws Exception {
        // Without queued messages, even an offer relayed afterwards produces no answer.
        lua(ROOM + "webrtc.response('room1', 'peerB', 'p2', '{\"params\":{\"is_initiator\":false}}')\n"
                + "webrtc.onMessage('room1', offer, 'peerB')");
        lua("assert(not find('type', 'answer'))");
        // connection would throw if the peer had no client, so this shows a client exists with no
        // peer connection.
        assertNull(connection("peerB"));
    }

    @Test
    public void relayedMessagesReachThePeerAndConnectIt() {
        // Invalid JSON must be ignored without raising. The candidate alone does not connect the
        // peer; the connected message appears only after the answer.
        lua(CALL_A + "webrtc.onMessage('room1', 'not json', 'peerA')\n"
                + "webrtc.onMessage('room1', candidate, 'peerA')\n"
                + "assert(not find('message', 'c : CONNECTED'))\n"
                + "webrtc.onMessage('room1', answer, 'peerA')");
        lua("local c = find('message', 'c : CONNECTED')\n"
                + "assert(c.of == 'peerA' and c.log == 'true')");
    }

    @Test
    public void muteTakesTheLocalTrackOutAndDisablesTheRemoteOne() throws Exception {
        lua(CALL_A + "webrtc.onMessage('room1', answer, 'peerA')");
        WebrtcClient client = client("room1", "peerA");
        MediaStream stream = (MediaStream) field(client, "stream");
        AudioTrack remote = (AudioTrack) field(client, "remoteAudioTrack");

        // Only the named peer's mic is muted. unmuteMic with no argument, a table or an unknown
        // peer must neither raise nor unmute it.
        lua("webrtc.muteMic('peerA')\nwebrtc.unmuteMic()\nwebrtc.unmuteMic({})\nwebrtc.unmuteMic('nobody')");
        // localAudioTrack is a static field, read from the class and shared by clients.
        assertFalse(stream.audioTracks.contains(WebrtcClient.localAudioTrack));
        lua("webrtc.unmuteMic('peerA')");
        assertTrue(stream.audioTracks.contains(WebrtcClient.localAudioTrack));
        // mute disables the remote track, while unmute for an unknown peer leaves it disabled.
        lua("webrtc.mute('peerA')\nwebrtc.unmute('nobody')");
        assertFalse(remote.enabled());
        lua("webrtc.unmute('peerA')");
        assertTrue(remote.enabled());
        lua("webrtc.muteMicAll()");
        assertFalse(stream.audioTracks.contains(WebrtcClient.localAudioTrack));
        lua("webrtc.unmuteMicAll()");
        assertTrue(stream.audioTracks.contains(WebrtcClient.localAudioTrack));

        // A destroyed room must accept muteMic without throwing; reaching the end is the
        // assertion.
        Room destroyed = new Room("me");
        destroyed.destroy();
        destroyed.muteMic("peerA");
    }

    @Test
    public void leaveClosesAndDropsThePeerAndDestroyClosesAll() throws Exception {
        lua(CALL_A + "webrtc.response('room1', 'peerB', 'p2', initiator)");
        PeerConnection a = connection("peerA");
        PeerConnection b = connection("peerB");
        // Leaving an unknown peer is ignored, and joining a peer that has left must not raise.
        // onUserJoin with no argument must raise.
        lua("webrtc.onUserLeave('nobody')\nwebrtc.onUserLeave('peerA')\n"
                + "webrtc.onUserJoin('peerA')\nassert(not pcall(webrtc.onUserJoin))");
        assertEquals(PeerConnection.IceConnectionState.CLOSED, a.iceConnectionState());
        // The leaving peer is dropped from the room's map, not just closed.
        assertNull(client("room1", "peerA"));
        // The other peer stays untouched until destroy.
        assertEquals(PeerConnection.IceConnectionState.NEW, b.iceConnectionState());
        lua("webrtc.destroy()");
        assertEquals(PeerConnection.IceConnectionState.CLOSED, b.iceConnectionState());
    }

    @Test
    public void speakerSwitchesOffAndOn() {
        lua(START + "webrtc.enableSpeaker()");
        assertTrue(audioManager().isSpeakerphoneOn());
        lua("webrtc.disableSpeaker()");
        assertFalse(audioManager().isSpeakerphoneOn());
    }

    @Test
    public void microphonePermissionIsCheckedAskedForWhileMissingAndSettingsOpen() {
        // The permission starts ungranted, so checkPermission is false and requestAudio asks for
        // RECORD_AUDIO alone.
        lua(START + "assert(webrtc.checkPermission() == false)\nwebrtc.requestAudio()");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        lua("assert(webrtc.checkPermission() == true)\nwebrtc.requestAudio()\nwebrtc.gotoSettings()");
        // assertSame shows requestAudio made no new request once the permission was held.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // gotoSettings must open the application details screen for the app's package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.timeplusq.drawnguess", intent.getDataString());
    }
}
