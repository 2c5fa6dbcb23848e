/*
 * Routes room and peer calls through one shared instance. Rooms are keyed by the id passed to
 * createRoom. users maps each remote peer id to its room key once response has seen that peer. The
 * single-peer mute and leave calls go through that mapping, while onMessage and response use the
 * room key directly. init must run before createRoom, since each room takes the clientId stored at
 * that moment.
 */
package plugin.webrtc;

import java.util.ArrayList;
import java.util.HashMap;

class WebrtcManager {

    private HashMap<String, Room> rooms = new HashMap<String, Room>();
    /**
     * Example: response("r1", "p7", ...) stores p7 -> r1, after which muteMic("p7") finds room r1.
     */
    private HashMap<String, String> users = new HashMap<String, String>();


    private String clientId;

    private WebrtcManager() { }


    private static final WebrtcManager ourInstance = new WebrtcManager();
    public static WebrtcManager getInstance() {
        return ourInstance;
    }

    /**
     * Returns null for a peer never seen by response or already removed by onUserLeave.
     */
    private Room getRoom(String uid) {
        if (users.containsKey(uid)) {
            return rooms.get(users.get(uid));
        }

        return null;
    }

    /**
     * A room under an existing key is replaced in the map; the new room sends its request message
     * as it is built.
     */
    public void createRoom(String uid) {
        Room room = new Room(clientId);
        rooms.put(uid, room);
    }

    public void destroy() {
        // Iterates a copy of the keys, because removing from the map while walking its live key
        // set would throw ConcurrentModificationException.
        for (String key : new ArrayList<String>(rooms.keySet())) {
            if (rooms.containsKey(key)) {
                Room room = rooms.get(key);
                if (room != null) {
                    room.destroy();
                }
                rooms.remove(key);
            }
        }

        users.clear();
        rooms.clear();

    }

    public void init(String clientId) {
        this.clientId = clientId;
    }

    public void muteMic() {
        for (String key : rooms.keySet()) {
            if (rooms.containsKey(key)) {
                Room room = rooms.get(key);
                if (room != null) {
                    room.muteMic();
                }
            }
        }
    }

    public void muteMic(String peerId) {
        Room room = getRoom(peerId);
        if (room != null) {
            room.muteMic(peerId);
        }
    }

    public void muteUser(String peerId) {
        Room room = this.getRoom(peerId);
        if (room != null) {
            room.muteUser(peerId);
        }
    }

    public void onActorJoin(String peerId, String sender) {
        rooms.containsKey(peerId);
    }

    public void onMessage(String peerId, String ofPeer, String data) {
        if (rooms.containsKey(peerId)) {
            Room room = rooms.get(peerId);
            room.onMessage(ofPeer, data);
        }
    }

    public void onUserLeave(String peerId) {
        Room room = getRoom(peerId);
        if (room != null) {
            room.onUserLeave(peerId);
        }
        // The mapping is dropped even if no room was found.
        users.remove(peerId);
    }

    /**
     * Only known rooms forward the call; the peer-to-room mapping is recorded after the room has
     * handled the response.
     */
    public void response(String peerId, String responsePeerId, String type, String sdp) {
        if (rooms.containsKey(peerId)) {
            Room room = rooms.get(peerId);
            room.response(responsePeerId, type, sdp);
            users.put(responsePeerId, peerId);
        }
    }

    public void unmuteMic() {
        for (String key : rooms.keySet()) {
            if (rooms.containsKey(key)) {
                Room room = rooms.get(key);
                if (room != null) {
                    room.unmuteMic();
                }
            }
        }
    }

    public void unmuteMic(String peerId) {
        Room room = this.getRoom(peerId);
        if (room != null) {
            room.unmuteMic(peerId);
        }
    }

    public void unmuteUser(String peerId) {
        Room room = getRoom(peerId);
        if (room != null) {
            room.unmuteUser(peerId);
        }
    }


}
