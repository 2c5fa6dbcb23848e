package plugin.webrtc;

/**
 * Audio routing of a call. WebrtcClient keeps a reference to one and clears it in destroy; no
 * member of it is called.
 */
public class AppRTCAudioManager {
}
