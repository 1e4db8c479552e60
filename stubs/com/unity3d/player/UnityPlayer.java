/*
 * Stand-in for Unity's UnityPlayer (the host engine, not available here). It holds the current
 * activity that the plug-ins read, and records and prints each message sent to Unity.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** Set by the host (the example or a test) to the activity Unity runs in. */
    public static Activity currentActivity;

    /** Each message sent to Unity, as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
        System.out.println("Unity received: " + gameObject + "." + method + " " + message);
    }
}
