// Stand-in for the Tencent CLS Android SDK's Credential (not served by any registry): holds the access key pair.
package com.tencentcloudapi.cls.android;

public final class Credential {
  private final String accessKeyId;
  private final String accessKeySecret;

  public Credential(String accessKeyId, String accessKeySecret) {
    this.accessKeyId = accessKeyId;
    this.accessKeySecret = accessKeySecret;
  }
}
