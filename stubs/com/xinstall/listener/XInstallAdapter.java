// Stand-in for the Xinstall SDK's install listener (the SDK can't be had here).
package com.xinstall.listener;

import com.xinstall.model.XAppData;

public abstract class XInstallAdapter {

  public abstract void onInstall(XAppData appData);
}
