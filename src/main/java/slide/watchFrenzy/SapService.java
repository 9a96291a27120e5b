package slide.watchFrenzy;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;

import accessory.AccessoryLink;

/**
 * The accessory link to the watch as a bound service (SapManager binds it): it finds the peer, keeps
 * one connection to it and sends text messages over it.
 */
public class SapService extends Service
{
	private final IBinder m_binder = new LocalBinder();
	/**
	 * Null until a peer is found, and again after closeConnection.
	 */
	private AccessoryLink.Connection m_connection;

	public class LocalBinder extends Binder
	{
		public SapService getService() {return SapService.this;}
	}

	@Override
	public IBinder onBind(Intent intent) {return m_binder;}

	/** Connects to the first peer found. */
	public void findPeers()
	{
		List<String> peers = AccessoryLink.findPeers();
		// When no peer is found, any earlier connection is left as it was.
		if (!peers.isEmpty())
			m_connection = AccessoryLink.connect(peers.get(0));
	}

	public void closeConnection()
	{
		if (m_connection != null)
		{
			m_connection.close();
			m_connection = null;
		}
	}

	/** Dropped, and logged, while no peer is connected. */
	public void sendData(String data)
	{
		// A failed send is logged the same as a missing connection. The data is not kept or
		// retried.
		if (m_connection == null || !m_connection.send(data.getBytes(StandardCharsets.UTF_8)))
			Log.d("sap", "no connection, dropped " + data);
	}
}
