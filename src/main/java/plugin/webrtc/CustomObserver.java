/*
 * Receives WebRTC results for creating and setting a session description; every callback, success
 * or failure, only hands a fixed text to log, whose body is empty, so nothing reaches callers.
 */
package plugin.webrtc;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class CustomObserver implements SdpObserver {

    private String uid;

    CustomObserver() {}

    CustomObserver(String uid) {
        this.uid = uid;
    }

    private void log(String message) {
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        log("On create success");
    }

    @Override
    public void onSetSuccess() {
        log("On set success");
    }

    @Override
    public void onCreateFailure(String s) {
        log("On create failure");
    }

    @Override
    public void onSetFailure(String s) {
        log("On set success");
    }
}
