/*
 * Gives the game a launchable activity that inherits Unity's player behaviour unchanged.
 */
package com.evrira.unityandroidbridge;

import com.unity3d.player.UnityPlayerActivity;

public class EvriraUnityPlayerActivity extends UnityPlayerActivity {
}
