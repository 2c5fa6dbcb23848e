// Stand-in for the WebRTC native library, which cannot run here and no registry serves with this API.
// No media flows: descriptions, candidates and connection states are reported to the observers as
// a peer connection reports them, at once, on the calling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the local and remote descriptions and whether a remote candidate was added; once all
 * three are present, the state moves NEW, CHECKING, CONNECTED with no ICE checks. Unlike real
 * WebRTC, onSignalingChange is never called.
 */
public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum SignalingState { }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteCandidateAdded;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * One audio section, naming each local audio track.
     */
    private String localSdp() {
        // The SDP is fixed text on loopback with one opus payload, where real WebRTC builds the
        // description from its media engine.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("a=msid:").append(stream.label).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints are ignored here, whereas real WebRTC reads them.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
    }

    /**
     * Keeps the description, then gathers one host candidate on loopback.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Only this one fixed loopback candidate is reported, where real WebRTC gathers candidates
        // from the device's networks and the configured ICE servers.
        observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        connectIfReady();
    }

    /**
     * Keeps the description; an audio section in it brings a remote stream with one audio track.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        if (description.description.contains("m=audio")) {
            MediaStream stream = new MediaStream("remote");
            stream.addTrack(new AudioTrack("remote-audio"));
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * Refused until a remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        remoteCandidateAdded = true;
        connectIfReady();
        return true;
    }

    private void connectIfReady() {
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null
                && remoteDescription != null && remoteCandidateAdded) {
            setIceConnectionState(IceConnectionState.CHECKING);
            setIceConnectionState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public void close() {
        setIceConnectionState(IceConnectionState.CLOSED);
    }

    /**
     * Lets go of the local streams; there are no native objects here to free.
     */
    public void dispose() {
        localStreams.clear();
    }
}
