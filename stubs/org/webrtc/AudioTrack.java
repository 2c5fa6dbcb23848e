// Stand-in for the WebRTC native library, which cannot run here and no registry serves with this API.
package org.webrtc;

public class AudioTrack {
    private final String id;
    private boolean enabled = true;

    AudioTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }
}
