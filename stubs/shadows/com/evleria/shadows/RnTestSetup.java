// Test-environment set-up standing in for React Native's JNI feature-flag accessor.
package com.evleria.shadows;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Runs in the sandbox before Robolectric creates the Application: RN feature flags are read through
 * JNI (ReactNativeFeatureFlagsCxxInterop) unless switched to the pure-Java accessor, as RN's own tests do.
 * Registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 * (Java, because Kotlin would refuse the Kotlin-internal ReactNativeFeatureFlagsForTests.)
 */
public class RnTestSetup implements TestEnvironmentLifecyclePlugin {
  @Override public void onSetupApplicationState() {
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
  }
}
