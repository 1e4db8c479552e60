/*
 * Stand-in for Unity's UnityPlayerActivity (the host engine, not available here): the activity
 * that a launch from a notification opens. It is a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
