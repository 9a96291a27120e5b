// Stand-in for the accessory link to the watch (a device, not here): one peer, found at once, and a
// connection to it that records each message sent over it, so a run or test can read them back.
package accessory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccessoryLink {
    public static final String PEER_ID = "standin-accessory";
    /** The messages the peer received, oldest first. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static List<String> findPeers() {
        return Collections.singletonList(PEER_ID);
    }

    public static Connection connect(String peerId) {
        return new Connection();
    }

    public static final class Connection {
        private volatile boolean open = true;

        /** False once closed: nothing more reaches the peer. */
        public boolean send(byte[] data) {
            if (open) received.add(new String(data, StandardCharsets.UTF_8));
            return open;
        }

        public void close() {
            open = false;
        }
    }
}
