// Stand-in for the WebRTC native library, which cannot run here and no registry serves with this API.
package org.webrtc;

import android.content.Context;

/**
 * Makes plain Java objects with no native library; createPeerConnection ignores its configuration
 * and constraints, which real WebRTC uses.
 */
public class PeerConnectionFactory {
    public static class Options {
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }

    public void setOptions(Options options) {
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
