// Stand-in for the Tencent CLS Android SDK's ClsConfigOptions (not served by any registry): holds endpoint, topic and credential.
package com.tencentcloudapi.cls.android;

public final class ClsConfigOptions {
  private final String endpoint;
  private final String topicId;
  private final Credential credential;
  private boolean logEnabled;

  public ClsConfigOptions(String endpoint, String topicId, Credential credential) {
    if (topicId == null || topicId.trim().isEmpty()) {
      throw new IllegalArgumentException("topicId is required");
    }
    this.endpoint = endpoint;
    this.topicId = topicId;
    this.credential = credential;
  }

  public void enableLog(boolean enable) {
    this.logEnabled = enable;
  }

  String getEndpoint() {
    return endpoint;
  }

  String getTopicId() {
    return topicId;
  }

  boolean isLogEnabled() {
    return logEnabled;
  }
}
