// Stand-in for the Xinstall SDK's wake-up listener (the SDK can't be had here).
package com.xinstall.listener;

import com.xinstall.model.XAppData;
import com.xinstall.model.XAppError;

public class XWakeUpAdapter {

  public void onWakeUp(XAppData appData) {
  }

  public void onWakeUpFinish(XAppData appData, XAppError error) {
  }
}
