// Stand-in for Unity's player, the host engine that can't run here: it holds only the game's
// current activity, which a try or a test sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
