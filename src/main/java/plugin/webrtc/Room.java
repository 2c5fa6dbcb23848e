/*
 * Holds one room's remote peers in a map keyed by peer id and passes calls on to them.
 * Construction sends a request message through MessageHandlers. A Peer is created only when
 * response arrives for an id not yet in the map, and onUserLeave destroys and drops it. Mute calls
 * go either to every peer or to one peer looked up by id. After destroy the map is null, so each
 * null check turns later calls into no-ops.
 */
package plugin.webrtc;

import java.util.HashMap;

public class Room {

    /**
     * Set to null by destroy, which is why every method checks it before use.
     */
    private HashMap<String, Peer> peers = new HashMap<String, Peer>();
    private String clientId;

    Room(String clientId) {
        this.clientId = clientId;
        init();
    }

    /**
     * Returns null for a null id, a destroyed room or an id with no Peer, so the single-peer mute
     * methods simply skip those cases.
     */
    private Peer getPeer(String peerId) {
        if(peerId == null || peers == null){
            return null;
        }
        if(!peers.containsKey(peerId)){
            return null;
        }

        return peers.get(peerId);
    }

    /**
     * Runs once, from the constructor, sending sendMessage with request set to true.
     */
    private void init() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("request", "true");
        MessageHandlers.getInstance().sendMessage("sendMessage", data);
    }

    private void onUserJoin(String peerId) {
        if(peers != null){
            Peer peer = new Peer(clientId, peerId);
            MessageHandlers.getInstance().log(peerId, "created peer");
            peers.put(peerId, peer);
        }
    }

    /**
     * Each peer is destroyed before the map is cleared and then dropped.
     */
    public void destroy() {
        if(peers != null){
            for (String key : peers.keySet()) {
                if (peers.containsKey(key)) {
                    peers.get(key).destroy();
                }
            }
            peers.clear();
        }
        peers = null;
        clientId = null;
    }

    public void muteMic() {
        if(peers != null){
            for (String key : peers.keySet()) {
                if (peers.containsKey(key)) {
                    peers.get(key).muteMic();
                }
            }
        }
    }

    public void muteMic(String peerId) {
        Peer peer = getPeer(peerId);
        if (peer != null) {
            peer.muteMic();
        }
    }

    public void muteUser(String peerId) {
        Peer peer = getPeer(peerId);
        if (peer != null) {
            peer.muteUser();
        }
    }

    public void onMessage(String peerId, String message) {
        if(peers != null){
            if (peers.containsKey(peerId)) {
                peers.get(peerId).onMessage(message);
            }
        }
    }

    public void onUserLeave(String peerId) {
        if(peers != null) {
            if (peers.containsKey(peerId)) {
                peers.get(peerId).destroy();
                peers.remove(peerId);
            }
        }
    }

    /**
     * Only an unknown peer id leads anywhere: onUserJoin adds its Peer, then key and data go to
     * it. A response for a peer already in the map is ignored.
     */
    public void response(String peerId, String key, String data) {
        if(peers != null){
            if (!peers.containsKey(peerId)) {
                onUserJoin(peerId);
                peers.get(peerId).response(key, data);
            }
        }
    }

    public void unmuteMic() {
        if(peers != null){
            for (String key : peers.keySet()) {
                if (peers.containsKey(key)) {
                    peers.get(key).unmuteMic();
                }
            }
        }
    }

    public void unmuteMic(String peerId) {
        Peer peer = getPeer(peerId);
        if (peer != null) {
            peer.unmuteMic();
        }
    }

    public void unmuteUser(String peerId) {
        Peer peer = getPeer(peerId);
        if (peer != null) {
            peer.unmuteUser();
        }
    }
}
