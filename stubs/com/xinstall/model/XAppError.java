// Stand-in for the Xinstall SDK's error (the SDK can't be had here): a code and a message.
package com.xinstall.model;

public class XAppError {
  private final String errorCode;
  private final String errorMsg;

  public XAppError(String errorCode, String errorMsg) {
    this.errorCode = errorCode;
    this.errorMsg = errorMsg;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMsg() {
    return errorMsg;
  }
}
