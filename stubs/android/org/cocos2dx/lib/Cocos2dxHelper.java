// Stand-in for the cocos2d-x engine's helper (the engine is not rebuilt): with no engine there is
// nothing for it to set up.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

public class Cocos2dxHelper {
    public static void init(Context context, Activity activity) {
    }
}
