// Stand-in for the Xinstall SDK's configuration (the SDK can't be had here).
package com.xinstall;

public class XINConfiguration {
  private boolean adEnable;
  private String oaid;
  private String gaid;

  public static XINConfiguration Builder() {
    return new XINConfiguration();
  }

  public XINConfiguration adEnable(boolean adEnable) {
    this.adEnable = adEnable;
    return this;
  }

  public XINConfiguration oaid(String oaid) {
    this.oaid = oaid;
    return this;
  }

  public XINConfiguration gaid(String gaid) {
    this.gaid = gaid;
    return this;
  }

  @Override
  public String toString() {
    return "adEnable=" + adEnable + ", oaid=" + oaid + ", gaid=" + gaid;
  }
}
