/*
 * Nothing here assigns currentActivity, unlike Unity; callers must set it.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's engine class, which no registry serves. Only the member this plug-in
 * reads is here: Unity sets it to the activity the game runs in.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
