package slide.watchFrenzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 *
 * Receives camera frames and sends them if a listening node is available.
 * Skip to avoid a lag and a frame queue build up.
 */

public class WatchCamResponse extends BroadcastReceiver {

    /**
     * Count of frames still to skip. It grows by one per second and by one per frame sent, and
     * shrinks by one per frame skipped or per send acknowledged.
     */
    private static int m_frameLag = 0;
    private static long m_frameLastIncrease = System.currentTimeMillis();

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // A missing "frame" extra throws here and is silently ignored by the catch below.
            final byte[] frame = intent.getExtras().getByteArray("frame");

            if (CameraManager.NeedsCameraMobile && CameraManager.IsMobileAwake) {

                if (SlideUtil.mGLView != null) {
                    // The texture is built on the GL thread because WatchManager.NewTexture is
                    // called from inside queueEvent. The byte array is captured as is, not decoded
                    // here.
                    SlideUtil.mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bm = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                            int w = bm.getWidth();
                            int h = bm.getHeight();
                            // One int per pixel in ARGB. For example, a 320x240 frame gives 76800
                            // entries.
                            int pix[] = new int[w * h];

                            bm.getPixels(pix, 0, w, 0, 0, w, h);
                            WatchManager.NewTexture("camera", pix, w, h);
                        }
                    });
                }
            }

            if (CameraManager.NeedsCameraWear) {

                // Adds one skip each second. With a 30 fps source and sends acknowledged promptly,
                // this drops roughly one frame per second.
                if (System.currentTimeMillis() - m_frameLastIncrease >= 1000) {
                    m_frameLag++;
                    m_frameLastIncrease = System.currentTimeMillis();
                }

                if (m_frameLag > 0) {
                    m_frameLag--;
                    return;
                }

                // Raised before the send so that later frames are skipped until the send
                // completes. This keeps frames from queueing up behind a slow link.
                m_frameLag++;
                Wearable.NodeApi.getConnectedNodes(WatchManager.MyGoogleApiClient()).setResultCallback(
                        new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                            @Override
                            public void onResult(NodeApi.GetConnectedNodesResult nodes) {

                                for (int i = 0; i < nodes.getNodes().size(); i++) {

                                    Node node = nodes.getNodes().get(i);

                                    Wearable.MessageApi.sendMessage(WatchManager.MyGoogleApiClient(), node.getId(), "frame", frame).setResultCallback(
                                            new ResultCallback<MessageApi.SendMessageResult>() {
                                                @Override
                                                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                                    // Each node's acknowledgement lowers the lag, and
                                                    // success is not checked. With several nodes the lag
                                                    // can reach zero early but never goes negative.
                                                    if (m_frameLag > 0)
                                                        m_frameLag--;
                                                }
                                            }
                                    );
                                }
                            }
                        }
                );
            }
        } catch (Exception e) {
        }
    }
}
