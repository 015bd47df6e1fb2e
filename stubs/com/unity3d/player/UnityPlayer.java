// Stand-in for the Unity engine (com.unity3d.player), which hosts this plug-in and can't be
// had here: it only keeps the game's activity and prints each message sent to Unity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

  public static Activity currentActivity;

  /** Prints the message as one line: game object, method, message. */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
  }
}
