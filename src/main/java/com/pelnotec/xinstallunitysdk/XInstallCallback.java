/*
 * Receives install parameters from the install lookup and converts them with XWakeUpCallback's
 * JSON helper, including the first-fetch flag. It then logs the result and sends it as a string to
 * the Unity scene object's install method.
 */
package com.pelnotec.xinstallunitysdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.xinstall.listener.XInstallAdapter;
import com.xinstall.model.XAppData;

import org.json.JSONObject;

public class XInstallCallback extends XInstallAdapter {

  private final String installCallbackObject = "XinstallBehaviour";
  private final String installCallbackMethod = "_installCallback";

  @Override
  public void onInstall(XAppData appData) {
    JSONObject json = XWakeUpCallback.toJsonObject(appData, true);
    Log.d("Xinstall", json.toString());
    UnityPlayer.UnitySendMessage(installCallbackObject, installCallbackMethod, json.toString());
  }
}
