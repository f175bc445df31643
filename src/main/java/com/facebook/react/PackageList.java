/*
 * Lists the core React package and the linked libraries' packages in a fixed order, ending with
 * the update package.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import cn.reactnative.modules.update.UpdatePackage;
import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What React Native's autolinking generates: the core package and the packages of the linked
 * libraries. react-native-wechat-lib's package is added by MainApplication itself.
 */
public class PackageList {
  /**
   * The host argument is not kept; getPackages depends on nothing passed in here.
   */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    // Arrays.asList is fixed-size, so it is copied into a new ArrayList on every call; callers can
    // then add packages without changing later results.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new RNCWebViewPackage(),
      new SplashScreenReactPackage(),
      new UpdatePackage()
    ));
  }
}
