/*
 * Stand-in for the ad SDK's AdRequest, which Maven Central does not serve. It only keeps what the
 * request is built with; nothing is fetched.
 */
package com.google.android.gms.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest {
  public static final String DEVICE_ID_EMULATOR = "EMULATOR";

  private final Set<String> keywords;
  private final Set<String> testDevices;

  private AdRequest(Builder builder) {
    this.keywords = builder.keywords;
    this.testDevices = builder.testDevices;
  }

  public Set<String> getKeywords() {
    return keywords;
  }

  public Set<String> getTestDevices() {
    return testDevices;
  }

  public static final class Builder {
    private final Set<String> keywords = new LinkedHashSet<String>();
    private final Set<String> testDevices = new LinkedHashSet<String>();

    public Builder addKeyword(String keyword) {
      keywords.add(keyword);
      return this;
    }

    public Builder addTestDevice(String deviceId) {
      testDevices.add(deviceId);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}
