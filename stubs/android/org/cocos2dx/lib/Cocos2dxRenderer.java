// Stand-in for the cocos2d-x engine's renderer (the engine is not rebuilt): nothing is drawn, so a
// wake-up for a redraw has nothing to do.
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
    /** Wakes the renderer for a redraw. */
    public void notifierMethod() {
    }
}
