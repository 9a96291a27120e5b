package slide.watchFrenzy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Static holder for one binding to SapService, shared across the process. The bind flag and
 * service reference are set from different places, so a caller may see the flag true while the
 * service is still null.
 */
public class SapManager {

    //==============================================================================================
    // Connections
    //==============================================================================================

    private static final ServiceConnection m_connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("sap", "onServiceConnected");

            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. The IBinder is cast to the
            // service's local binder to access it directly.
            m_sapService = ((SapService.LocalBinder) service).getService();
            // Peer discovery starts as soon as the binder arrives, so a bind alone is enough to
            // begin connecting.
            m_sapService.findPeers();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("sap", "onServiceDisconnected");

            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            m_sapService = null;
            // Clearing the flag lets the next SendMessage call bind again.
            m_isBound = false;
        }
    };

    //==============================================================================================
    // Service
    //==============================================================================================

    private static SapService m_sapService;
    private static boolean m_isBound;

    //==============================================================================================
    // Public
    //==============================================================================================

    public static void OnCreate() {
        try {
            Log.d("sap", "SapManager OnCreate");
            // Without a context no bind is attempted and m_isBound keeps its previous value.
            if (SlideUtil.m_context != null) {
                // Connect to the service for binder handle
                m_isBound = SlideUtil.m_context.getApplicationContext().bindService(new Intent(SlideUtil.m_context, SapService.class),
                        m_connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            Log.d("sap", "can't SapManager.OnCreate " + e);
        }
    }

    /**
     * Closes the peer connection before unbinding, because once unbound the service reference can
     * no longer be relied on. Each step swallows its own failure so the second still runs.
     */
    public static void OnDestroy(Context context) {
        Log.d("sap", "SapManager OnDestroy");

        try {
            if (m_isBound && m_sapService != null) {
                Log.d("sap", "closeConnection");
                m_sapService.closeConnection();
            }
        } catch (Exception e) {}

        try {
            if (m_isBound) {
                // Unbind connection
                Log.d("sap", "unbindService");
                context.unbindService(m_connection);
                m_isBound = false;
            }
        } catch (Exception e) {}
    }

    /**
     * If not ready, the message is dropped rather than queued. The call only triggers a new bind
     * for later messages.
     */
    public static void SendMessage(String message) {
        if (m_sapService != null && m_isBound) {
            m_sapService.sendData(message);
        }
        else
            OnCreate();
    }
}
