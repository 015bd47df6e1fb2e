/*
 * Buffers wake-up results and delivers them to Unity in one of two exclusive modes, chosen by the
 * static wakeupType. Mode 0 means nothing has registered yet, mode 1 sends plain data through
 * _wakeupCallback, and mode 2 sends data plus error through _wakeupDetailCallback. XinstallHelper
 * passes an instance of this class to the XInstall wake-up lookups. Results that arrive before
 * Unity registers are kept in the static holders and flushed by the matching register method. All
 * state is static, so every instance shares it.
 */
package com.pelnotec.xinstallunitysdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.xinstall.listener.XWakeUpAdapter;
import com.xinstall.model.XAppData;
import com.xinstall.model.XAppError;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XWakeUpCallback extends XWakeUpAdapter {

  private final static String TAG = "XinstallUnitySDK";
  private final static String wakeupCallbackObject = "XinstallBehaviour";
  private final static String wakeupCallbackMethod = "_wakeupCallback";
  private final static String wakeupDetailCallbackMethod = "_wakeupDetailCallback";

  /**
   * Set by either register method; once it is true, results are sent immediately instead of being
   * held.
   */
  private static boolean register = false;
  private static XAppData wakeupDataHolder = null;
  private static XAppError wakeupErrorHolder = null;
  /**
   * Public because XinstallHelper reads it to choose between the plain and the error-reporting
   * wake-up lookup.
   */
  public static Integer wakeupType = 0;

  public XWakeUpCallback() {
  }

  public static void registerWakeup() {
    // Only logs the clash; the later call still wins and switches the mode.
    if (wakeupType == 2) {
      Log.d(TAG, "registerWakeup 与 registerWakeupDetail 为互斥方法，择一选择使用");
    }
    wakeupType = 1;
    // Only held data is flushed here; a held error on its own is not sent in this mode.
    if (wakeupDataHolder != null){
      sendUnityMessage(toJsonObject(wakeupDataHolder, false).toString());
      wakeupDataHolder = null;
      wakeupErrorHolder = null;
    }
    register = true;
  }

  public static void registerWakeupDetail() {
    if (wakeupType == 1) {
      Log.d(TAG, "registerWakeup 与 registerWakeupDetail 为互斥方法，择一选择使用");
    }
    wakeupType = 2;
    // Flushes when either holder is set, so a failure with no data still reaches Unity with an
    // empty wakeUpData object.
    if (wakeupDataHolder != null || wakeupErrorHolder != null) {
      sendUnityDetailMessage(toJsonObjectHasErrorMap(wakeupDataHolder, wakeupErrorHolder).toString());
      wakeupDataHolder = null;
      wakeupErrorHolder = null;
    }
    register = true;
  }

  @Override
  public void onWakeUp(XAppData appData) {
    // In modes 0 and 2 this callback does nothing; for those modes, onWakeUpFinish holds or sends
    // the result.
    if (wakeupType == 1) {
      if (register) {
        sendUnityMessage(toJsonObject(appData, false).toString());
        wakeupDataHolder = null;
      } else {
        wakeupDataHolder = appData;
      }
    }
  }

  @Override
  public void onWakeUpFinish(XAppData appData, XAppError error) {
    super.onWakeUpFinish(appData, error);
    if (wakeupType == 2) {
      if (register) {
        sendUnityDetailMessage(toJsonObjectHasErrorMap(appData, error).toString());
        wakeupDataHolder = null;
        wakeupErrorHolder = null;
      } else {
        wakeupErrorHolder = error;
        wakeupDataHolder = appData;
      }
    } else if (wakeupType == 0) {
      wakeupDataHolder = appData;
      wakeupErrorHolder = error;
    }

  }

  public static void sendUnityMessage(String message) {
    Log.d(TAG, message);
    UnityPlayer.UnitySendMessage(wakeupCallbackObject, wakeupCallbackMethod, message);
  }

  public static void sendUnityDetailMessage(String message) {
    Log.d(TAG, message);
    UnityPlayer.UnitySendMessage(wakeupCallbackObject, wakeupDetailCallbackMethod, message);
  }

  /**
   * Builds channelCode, timeSpan, optionally isFirstFetch, and data holding uo and co; null or
   * empty input gives an empty object. Each of uo and co is normalized: blank becomes "{}", valid
   * JSON object text is re-serialized, and anything else passes through unchanged. For example, uo
   * "{ \"a\":1 }" becomes "{\"a\":1}" and uo "abc" stays "abc".
   */
  public static JSONObject toJsonObject(XAppData appData, boolean installType) {
    JSONObject json = new JSONObject();

    if (appData == null || appData.isEmpty()) return json;

    try {
      json.put("channelCode", appData.getChannelCode());
      json.put("timeSpan", appData.getTimeSpan());
      if (installType) json.put("isFirstFetch", appData.isFirstFetch());
      Map<String, String> data = appData.getExtraData();
      JSONObject param = new JSONObject();
      String uo = data.get("uo");
      if (uo == null || uo.trim().isEmpty()) {
        param.put("uo", "{}");
      } else {
        try {
          param.put("uo", new JSONObject(uo).toString());
        } catch (Exception ignored) {
          param.put("uo", uo);
        }
      }
      String co = data.get("co");
      if (co == null || co.trim().isEmpty()) {
        param.put("co", "{}");
      } else {
        try {
          param.put("co", new JSONObject(co).toString());
        } catch (Exception ignored) {
          param.put("co", co);
        }
      }
      json.put("data", param);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }


  /**
   * Wraps the data as wakeUpData beside an error object. With no error the error object is empty,
   * and a missing code or message becomes an empty string.
   */
  private static JSONObject toJsonObjectHasErrorMap(XAppData appData, XAppError error) {
    JSONObject wakeupObject = toJsonObject(appData, false);
    JSONObject errorObject = new JSONObject();
    if (error != null) {
      try {
        errorObject.put("errorType", error.getErrorCode() != null ? error.getErrorCode() : "");
        errorObject.put("errorMsg", error.getErrorMsg()!= null ? error.getErrorMsg() : "");
      } catch (Exception ignored) {
      }
    }
    JSONObject completeObject = new JSONObject();
    try {
      completeObject.put("wakeUpData", wakeupObject);
      completeObject.put("error", errorObject);
    } catch (Exception ignored) {
    }
    return completeObject;
  }
}
