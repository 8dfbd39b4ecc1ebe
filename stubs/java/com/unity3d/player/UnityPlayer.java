// Stand-in for Unity, the host program that loads this plug-in: only the activity it publishes.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
