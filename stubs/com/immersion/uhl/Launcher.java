// Stand-in for the Immersion haptics SDK's effect launcher (a device SDK not to be had here): plays no
// effect.
package com.immersion.uhl;

import android.content.Context;

public class Launcher {
    public Launcher(Context context) {
    }

    public void play(int effectId) {
    }
}
