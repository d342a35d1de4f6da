// Stand-in for Fabric's crash-reporting host, which no registry serves: it starts no kit and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Returns void and takes any objects here, whereas the real with takes Kit instances and
     * returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
