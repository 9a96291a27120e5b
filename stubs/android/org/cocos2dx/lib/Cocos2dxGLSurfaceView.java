// Stand-in for the cocos2d-x engine's GL view (the engine is not rebuilt): a GLSurfaceView that starts
// no GL thread; work queued for the GL thread runs on the main thread instead.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No GL thread is started for the renderer: there is no engine to draw. */
    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
    }

    /** Nothing is drawn, so a redraw has nothing to do. */
    @Override
    public void requestRender() {
    }

    @Override
    public void queueEvent(Runnable r) {
        mHandler.post(r);
    }
}
