package slide.watchFrenzy;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/** The watch's link to the phone (Wear data layer), and what the watch screens hand to the face. */
public class WatchManager
{
	private static GoogleApiClient m_googleApiClient;

	public static void WearableInit(Context context)
	{
		m_googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
		// connect() only starts the connection, which finishes later.
		m_googleApiClient.connect();
	}

	/** The connected client, made from SlideUtil.m_context for screens started without WearableInit. */
	public static GoogleApiClient MyGoogleApiClient()
	{
		// Made on first use from the shared context. With no context yet, this returns null.
		if (m_googleApiClient == null && SlideUtil.m_context != null)
			WearableInit(SlideUtil.m_context);
		return m_googleApiClient;
	}

	/** Sends the message, as a path with no data, to every connected node: the phone. */
	public static void SendMessageToPhone(final String message)
	{
		// The message is the path alone, with a null payload.
		Wearable.NodeApi.getConnectedNodes(MyGoogleApiClient()).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>()
		{
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult nodes)
			{
				// With no connected node, nothing is sent and nothing is reported.
				for (Node node : nodes.getNodes())
					Wearable.MessageApi.sendMessage(MyGoogleApiClient(), node.getId(), message, null);
			}
		});
	}

	/** Hands the tap action picked to the face, on its GL thread when it runs: the pref widget_new_selected. */
	public static void WidgetNewSelectedSafe(final String itemId)
	{
		Runnable select = new Runnable() {public void run() {SlideUtil.SetPrefString("widget_new_selected", itemId);}};
		// With a GL view, the pref is written on the GL thread, in step with the face's rendering.
		// Without one, it is written here.
		if (SlideUtil.mGLView != null)
			SlideUtil.mGLView.queueEvent(select);
		else
			select.run();
	}

	/** The tap action picker has closed: the face redraws, with what was picked. */
	public static void TapActionLoadedSafe()
	{
		if (SlideUtil.mGLView != null)
			SlideUtil.mGLView.requestRender();
	}

	/** Gives the face engine (native, in libgame) a w x h ARGB texture by name; call on the GL thread. */
	public static native void NewTexture(String name, int[] pix, int w, int h);
}
