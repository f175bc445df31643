// Stand-in for the Tencent CLS Android SDK's InvalidDataException (not served by any registry): thrown for a log item that cannot be sent.
package com.tencentcloudapi.cls.android.exceptions;

public class InvalidDataException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidDataException(String message) {
    super(message);
  }
}
