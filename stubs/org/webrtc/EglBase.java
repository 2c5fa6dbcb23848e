// Stand-in for the WebRTC native library, which cannot run here and no registry serves with this API.
package org.webrtc;

public class EglBase {
    public static EglBase create() {
        return new EglBase();
    }

    /**
     * There is no EGL context here to free.
     */
    public void release() {
    }
}
