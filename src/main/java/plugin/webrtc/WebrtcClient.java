/*
 * Runs one audio-only WebRTC peer connection to a single remote peer, signalling through
 * MessageHandlers. The factory, audio source, ICE server list and local audio track are static;
 * the first client in the process builds them and later ones share them. After the constructor and
 * setPeerId, response sets the role and queued messages, then builds the connection. An initiator
 * then sends an offer, while the other side applies the queued remote description and answers from
 * its onSetSuccess callback. Later signals pass through onReceiveMessage into the same queue,
 * drained only once a connection exists and some SDP has arrived.
 */
package plugin.webrtc;

import android.app.Activity;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class WebrtcClient implements PeerConnection.Observer {
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";
    /**
     * Filled only while factory is still null, so it holds the single STUN entry added by the
     * first client.
     */
    private static final List<PeerConnection.IceServer> peerIceServers = new ArrayList<PeerConnection.IceServer>();
    private EglBase rootEglBase = EglBase.create();
    private final String TAG = "WebrtcClient";
    private final String GOOGLE_STUN = "stun:stun.l.google.com:19302";
    /**
     * Shared by every client; destroy leaves these alone, so they last for the whole process.
     */
    private static AudioSource audioSource;
    private static PeerConnectionFactory factory;
    public static AudioTrack localAudioTrack;
    private MediaStream stream;
    /**
     * Set from is_initiator in response. It chooses offer or answer in initFactory, adds signal to
     * outgoing maps and gates the activate message.
     */
    private boolean isInitiator = false;
    /**
     * Set once an offer or answer is queued; until then drainMessageQueueIfReady keeps candidates
     * waiting.
     */
    private boolean hasReceivedSdp = false;
    /**
     * Offers and answers are inserted at the front and candidates appended, so a remote
     * description is applied before any candidate that arrived earlier.
     */
    private ArrayList<JSONObject> messageQueue = new ArrayList<JSONObject>();
    private PeerConnection peerConnection;
    private AppRTCAudioManager audioManager;
    private String peerId;

    /**
     * canonicalForm gives the lower-case name used in signalling maps, so TYPE and OFFER become
     * the pair type=offer.
     */
    public enum CONSTANTS {
        OFFER,
        ANSWER,
        CANDIDATE,
        DATA,
        TYPE,
        SDP;

        /**
         * Reverses canonicalForm, e.g. answer gives ANSWER; a name that is not a constant makes
         * valueOf throw IllegalArgumentException.
         */
        public static CONSTANTS fromCanonicalForm(String value) {
            return valueOf(CONSTANTS.class, value.toUpperCase(Locale.US));
        }

        public String canonicalForm() {
            return this.name().toLowerCase(Locale.US);
        }
    }

    private String clientUid;
    private String uid;

    private AudioTrack remoteAudioTrack;

    WebrtcClient(String clientId, String uid) {
        this.uid = uid;
        this.clientUid = clientId;
        init();
    }

    /**
     * Example: with [candidate] queued and no SDP yet it returns at once. When an offer arrives
     * the list is [offer, candidate] and both run in that order. The list is replaced, not
     * cleared, after all are processed.
     */
    private void drainMessageQueueIfReady() {
        log("IN DRAINING MESSAGE");
        if (peerConnection == null || !hasReceivedSdp) {
            return;
        }
        for (JSONObject message : messageQueue) {
            processSignalMessage(message);
        }
        messageQueue = new ArrayList<JSONObject>();

    }

    private void init() {

        // Only the first client gets here; later ones skip the whole block and reuse the static
        // objects.
        if (factory == null) {

            PeerConnectionFactory.initializeAndroidGlobals(CoronaEnvironment.getApplicationContext(), true, true, true);

            // Keep OpenSL ES enabled and turn off WebRTC's software audio effects.
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

            factory = new PeerConnectionFactory();
            factory.setOptions(options);

            Activity activity = CoronaEnvironment.getCoronaActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            MediaConstraints constraints = new MediaConstraints();

            audioSource = factory.createAudioSource(constraints);

            // Empty user name and password, as a STUN server takes no credentials.
            PeerConnection.IceServer peerIceServer = new PeerConnection.IceServer(GOOGLE_STUN, "", "");
            peerIceServers.add(peerIceServer);

            // The track id comes from the first client's uid, e.g. uid abc gives abc101, even
            // though later clients share the track.
            localAudioTrack =  factory.createAudioTrack(uid+"101", audioSource);
            localAudioTrack.setEnabled(true);
        }
    }

    /**
     * Must run after response has set isInitiator and filled the queue, since both decide what
     * happens at the end. Builds the connection on the shared ICE list, wraps the shared local
     * track in a stream of this client's own and attaches it.
     */
    private void initFactory() {
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(peerIceServers);
// TCP candidates are only useful when connecting to a server that supports
// ICE-TCP.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // All media shares one transport, and RTCP is multiplexed with RTP on it.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Gathering keeps going after the first round, so onIceCandidate may fire again later, for
        // example after a network change.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
// Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        MediaConstraints pcConstraints = new MediaConstraints();
        // Turns on DTLS-SRTP key agreement for the media.
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        peerConnection = factory.createPeerConnection(rtcConfig, pcConstraints, this);

        // The stream id is uid plus 102, e.g. abc102.
        stream =
                factory.createLocalMediaStream(uid+"102");
        stream.addTrack(localAudioTrack);
        log("INITIATIN FACTORY");
        peerConnection.addStream(stream);
        // The non-initiator creates nothing here; its answer comes after the queued offer is
        // applied.
        if (isInitiator) {
            MessageHandlers.getInstance().log(uid, "creating offer");
            createOffer();
        } else {
            log("WAITING FOR ANSWER");
            MessageHandlers.getInstance().log(uid, "waiting for answer");
            waitForAnswer();
        }

    }

    /**
     * Dispatches on type. Offer and answer read their text from sdp, candidate is rebuilt from the
     * id, label and candidate fields, and other types are ignored. A bad message is caught and
     * printed, so the rest of the queue is still processed.
     */
    private void processSignalMessage(JSONObject object) {
        try {
            switch (object.getString("type")) {
                case "offer":
                case "answer":
                    if (object.getString("type").equals("offer")) {
                        MessageHandlers.getInstance().log(uid, "offer");
                        setRemoteDescription(SessionDescription.Type.OFFER, object.getString("sdp"));
                    } else {
                        MessageHandlers.getInstance().log(uid, "answer");
                        setRemoteDescription(SessionDescription.Type.ANSWER, object.getString("sdp"));
                    }
                    break;
                case "candidate":
                    MessageHandlers.getInstance().log(uid, "candidate");
                    onIceCandidateReceived(object);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the routing fields of, sender and peerId to the caller's map in place before sending;
     * an empty map sends nothing. The initiator also marks its messages with signal=true.
     */
    private void signalServer(HashMap<String, String> data) {

        Log.d("webrtc", "signaling peerid" + peerId);
        if (!data.isEmpty()) {
            try {
                data.put("of", uid);
                data.put("sender", clientUid);
                data.put("peerId", peerId);
                if (isInitiator) {
                    data.put("signal", "true");
                    MessageHandlers.getInstance().sendMessage("sendMessage", data);
                } else {
                    MessageHandlers.getInstance().sendMessage("sendMessage", data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void waitForAnswer() {
        drainMessageQueueIfReady();
    }

    /**
     * Does nothing until initFactory has made the connection. On success the answer becomes the
     * local description and goes out as type=answer with its sdp; failures are only logged.
     */
    public void createAnswer() {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (peerConnection != null) {
            peerConnection.createAnswer(new SdpObserver() {
                @Override
                public void onCreateFailure(String s) {
                    log("on create answer failure");
                }

                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    log("on create answer success");
                    setLocalDescription(sessionDescription);
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put(CONSTANTS.TYPE.canonicalForm(), CONSTANTS.ANSWER.canonicalForm());
                    data.put(CONSTANTS.SDP.canonicalForm(), sessionDescription.description);
                    signalServer(data);
                    MessageHandlers.getInstance().log(uid, "sending answer");
                }

                @Override
                public void onSetSuccess() {

                }

                @Override
                public void onSetFailure(String s) {

                }
            }, sdpMediaConstraints);
        }
    }

    /**
     * Same flow as createAnswer, but asks to receive audio and not video, and sends type=offer.
     */
    public void createOffer() {
        MediaConstraints sdpMediaConstraints =
                new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        if (peerConnection != null) {
            peerConnection.createOffer(new SdpObserver() {
                @Override
                public void onCreateFailure(String s) {
                    log("Offer creation failure");
                }

                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    log("Offer creation success");
                    setLocalDescription(sessionDescription);
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put(CONSTANTS.TYPE.canonicalForm(), CONSTANTS.OFFER.canonicalForm());
                    data.put(CONSTANTS.SDP.canonicalForm(), sessionDescription.description);
                    signalServer(data);
                    MessageHandlers.getInstance().log(uid, "sending offer");
                }

                @Override
                public void onSetSuccess() {

                }

                @Override
                public void onSetFailure(String s) {

                }
            }, sdpMediaConstraints);
        }
    }

    public void destroy() {
        this.destroy("");
    }

    /**
     * The EGL context is released on every call, but the connection is torn down only if it still
     * exists. Afterwards peerConnection is null, so the SDP and candidate methods return without
     * acting.
     */
    public void destroy(String uid) {
        if (this.rootEglBase != null) {
            this.rootEglBase.release();
            this.rootEglBase = null;
        }
        if (this.peerConnection != null) {
            this.peerConnection.close();
            // Disposing the connection disposes its streams and their tracks, so the shared local
            // track is taken out of this client's stream first.
            this.stream.removeTrack(localAudioTrack);
            this.peerConnection.dispose();
            this.peerConnection = null;
            this.clientUid = null;
            this.uid = null;
            this.audioManager = null;
            this.stream = null;
        }
    }

    void log(String msg) {
    }

    /**
     * Detaches the shared local track from this client's stream only, leaving it in other clients'
     * streams; unmute puts it back.
     */
    public void mute() {

        log("mute");
        if (stream != null) {
            stream.removeTrack(localAudioTrack);
        }
    }

    /**
     * Turns off playback of the remote track; before onAddStream has set it there is nothing to
     * mute.
     */
    public void muteUser() {
        if (remoteAudioTrack != null) {
            log("muteUser");
            remoteAudioTrack.setEnabled(false);
        }
    }

    /**
     * Keeps the first audio track of the remote stream. An empty track list makes getFirst throw,
     * which is caught and leaves the old value.
     */
    @Override
    public void onAddStream(MediaStream mediaStream) {
        try {
            this.remoteAudioTrack = mediaStream.audioTracks.getFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    /**
     * Sends each local candidate as type=candidate, with label as the decimal m-line index (e.g. 0
     * gives "0"), candidate as the SDP line and id as the mid. Any exception here destroys the
     * client.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {

        try {

            HashMap<String, String> data = new HashMap<String, String>();
            data.put(CONSTANTS.TYPE.canonicalForm(), CONSTANTS.CANDIDATE.canonicalForm());
            data.put("label", Integer.toString(iceCandidate.sdpMLineIndex));
            data.put("candidate", iceCandidate.sdp);
            data.put("id", iceCandidate.sdpMid);

            signalServer(data);
            MessageHandlers.getInstance().log(uid, "sending candidate");
        } catch (Exception e) {
            destroy();
        }
    }

    /**
     * Reads the same three fields onIceCandidate writes, parsing label back with getInt. A missing
     * or malformed field throws and destroys the client.
     */
    public void onIceCandidateReceived(JSONObject event) {
        try {
            log("ON RECEIVED onIceCandidateReceived1" + " " + event.toString());
            if (this.peerConnection != null) {

                this.peerConnection.addIceCandidate(new IceCandidate(event.getString("id"), event.getInt("label"), event.getString("candidate")));
            }

        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        MessageHandlers.getInstance().log(uid, "c : " + iceConnectionState.name());
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    /**
     * When gathering starts, the initiator sends route=activate with request=true through
     * signalServer, so the routing fields are added.
     */
    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(TAG, "onIceGatheringChange" + iceGatheringState.name());
        if (iceGatheringState == PeerConnection.IceGatheringState.GATHERING) {
            if (isInitiator) {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("route", "activate");
                data.put("request", "true");
                this.signalServer(data);
                MessageHandlers.getInstance().log(uid, "activate");
            }
        }
    }

    /**
     * Reads the description from data, unlike queued messages, which carry it in sdp.
     */
    public void onReceiveAnswer(JSONObject event) {
        log("ON RECEIVED ANSWER" + " " + event.toString());
        try {

            setRemoteDescription(SessionDescription.Type.ANSWER, event.getString(CONSTANTS.DATA.canonicalForm()));
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    /**
     * Queues by the same rule as response and then tries to drain, so a candidate that comes
     * before the connection or any SDP waits.
     */
    public void onReceiveMessage(JSONObject event) {
        try {
            switch (event.getString("type")) {
                case "offer":
                case "answer":
                    hasReceivedSdp = true;
                    messageQueue.add(0, event);
                    break;
                case "candidate":
                    messageQueue.add(event);
                    break;
            }
            drainMessageQueueIfReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the offer from data; the initiator answers right away here.
     */
    public void onReceiveOffer(JSONObject event) {
        log("ON RECEIVED OFFER" + " " + event.toString());
        try {
            setRemoteDescription(SessionDescription.Type.OFFER, event.getString(CONSTANTS.DATA.canonicalForm()));
            // A non-initiator answers in setRemoteDescription's onSetSuccess.
            if (isInitiator) {
                createAnswer();
            }
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    /**
     * Reads is_initiator from params; only a non-initiator reads messages, each entry a JSON
     * string parsed into an object and queued, SDP first. It then builds the connection. Any
     * exception is caught without action, so a missing field leaves the connection unbuilt.
     */
    public void response(JSONObject message) {
        try {
            JSONObject messageObject = message.getJSONObject("params");
            this.isInitiator = messageObject.getBoolean("is_initiator");
            JSONArray messages = null;
            MessageHandlers.getInstance().log(uid, "Initator " + this.isInitiator);

            if (!this.isInitiator) {
                messages = messageObject.getJSONArray("messages");
            }

            if (messages != null) {
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject object = new JSONObject(messages.getString(i));
                    log(object.getString("type"));
                    switch (object.getString("type")) {
                        case "offer":
                        case "answer":
                            log("This is sdp received");
                            hasReceivedSdp = true;
                            messageQueue.add(0, object);
                            break;
                        // Any other type is appended, including types processSignalMessage will
                        // later ignore.
                        default:
                            messageQueue.add(object);
                    }
                }
            }
            initFactory();
        } catch (Exception e) {
        }
    }

    public void setLocalDescription(SessionDescription sessionDescription) {
        if (this.peerConnection != null) {
            this.peerConnection.setLocalDescription(new CustomObserver(this.uid), sessionDescription);
        }
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    /**
     * Applies the remote SDP only once a connection exists; a failure to set it is ignored.
     */
    public void setRemoteDescription(SessionDescription.Type type, String data) {
        SessionDescription sessionDescription = new SessionDescription(type, data);
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {

                }

                @Override
                public void onSetSuccess() {

                    // Only the non-initiator answers, and only while it has no local description,
                    // so a second remote description does not start a second answer.
                    if (peerConnection != null && !isInitiator && peerConnection.getLocalDescription() == null) {
                        Log.d("LOG", "Creating answer");

                        createAnswer();
                    }
                }

                @Override
                public void onCreateFailure(String s) {

                }

                @Override
                public void onSetFailure(String s) {
                }
            }, sessionDescription);
        }
    }

    public void unmute() {
        log("unmute");
        if (stream != null) {
            stream.addTrack(localAudioTrack);
        }
    }

    public void unmuteUser() {
        if (this.remoteAudioTrack != null) {
            log("unmuteUser");
            this.remoteAudioTrack.setEnabled(true);
        }
    }

}
