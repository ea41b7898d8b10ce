// Stand-in for Unity's player activity, which a Unity game brings: when created it sets
// UnityPlayer.currentActivity to itself, as Unity's player does when it starts.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
