/*
 * Wraps one WebrtcClient built from uid and of at construction and forwards destroy, mute and
 * unmute calls to it. Incoming message and response text is parsed into a JSONObject before being
 * passed on, and text that fails to parse only prints a stack trace.
 */
package plugin.webrtc;

import org.json.JSONObject;

public class Peer {

    private WebrtcClient client;
    private String uid;
    private String of;
    private String peerId;

    Peer(String uid, String of) {

        this.uid = uid;
        this.of = of;
        this.client = new WebrtcClient(this.uid, this.of);
    }

    public void destroy() {
        this.client.destroy();
    }
    public void muteMic() {
        this.client.mute();
    }
    public void unmuteMic() {
        this.client.unmute();
    }

    public void muteUser() {
        this.client.muteUser();
    }

    public void unmuteUser() {
        this.client.unmuteUser();
    }

    public void onMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);

            this.client.onReceiveMessage(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The peer id is stored and handed to the client before parsing, so it is set even when data
     * is not valid JSON.
     */
    public void response(String peerId, String data) {
        this.peerId = peerId;
        this.client.setPeerId(peerId);

        try {
            JSONObject jsonObject = new JSONObject(data);

            this.client.response(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
