// Stand-in for the WebRTC native library, which cannot run here and no registry serves with this API.
package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
    }
}
