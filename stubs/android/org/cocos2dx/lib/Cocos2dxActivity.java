// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt): a plain Activity that the
// face renderer, WearActivity, extends.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Loads no engine, unlike the real one.
 */
public class Cocos2dxActivity extends Activity {
}
