#!/bin/sh
# Makes what Gradle and React Native's autolinking would make, from android-deps.xml and node_modules:
#   gen/android-libs.jar   classes of every AAR/jar in the Android dependency tree (a system-scope dependency of pom.xml)
#   gen/lib-src/           the React Native libraries' android/ sources, patched (patches/), with their BuildConfig classes
#   gen/r-src/             R.java for the app, the libraries and every AAR package (aapt, against Debian's framework-res)
#   gen/test-config/       resources.ap_ + com/android/tools/test_config.properties for Robolectric
# Needs: mvn, npm, python3, patch, aapt + android-framework-res (apt-get install aapt android-framework-res).
set -eu
cd "$(dirname "$0")"
MVN="mvn -B -q ${MVN_ARGS:-}"
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
[ -d node_modules ] || npm ci
mkdir -p gen

# React Native libraries, compiled from source as autolinking builds them (old architecture sources)
NM=node_modules; L=gen/lib-src
rm -rf $L gen/lib-res; mkdir -p $L/com/swmansion/rnscreens/fragment gen/lib-res
cp -r $NM/react-native-webview/android/src/main/java/. $NM/react-native-webview/android/src/oldarch/. $L/
cp -r $NM/react-native-splash-screen/android/src/main/java/. $L/
cp -r $NM/react-native-wechat-lib/android/src/main/java/. $L/
cp -r $NM/react-native-update/android/src/main/java/cn $NM/react-native-update/android/src/oldarch/. $L/
cp -r $NM/react-native-screens/android/src/main/java/com/swmansion/rnscreens/fragment/restoration $L/com/swmansion/rnscreens/fragment/
for p in patches/*.patch; do patch -s -d $L -p1 < "$p"; done
buildconfig() {  # package, extra fields
  mkdir -p "$L/$(echo "$1" | tr . /)"
  printf 'package %s;\n\npublic final class BuildConfig {\n  public static final boolean DEBUG = false;\n  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;\n  public static final String LIBRARY_PACKAGE_NAME = "%s";\n}\n' "$1" "$1" \
    > "$L/$(echo "$1" | tr . /)/BuildConfig.java"
}
buildconfig com.reactnativecommunity.webview
buildconfig cn.reactnative.modules.update
buildconfig com.swmansion.rnscreens
# the splash library's res; its refs.xml would alias the app's launch_screen layout to itself
cp -r $NM/react-native-splash-screen/android/src/main/res gen/lib-res/splash
rm gen/lib-res/splash/values/refs.xml

REPO=$($MVN help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
$MVN -f android-deps.xml $DEP:tree -DoutputFile="$PWD/gen/deps.txt"
python3 aar2jar.py flat "$REPO"          # gen/deps.txt -> gen/flat.xml (each node, its real packaging, no transitives)
rm -rf gen/libs
$MVN -f gen/flat.xml $DEP:copy-dependencies -DoutputDirectory="$PWD/gen/libs" -Dmdep.prependGroupId=true
python3 aar2jar.py merge                 # gen/libs/* -> gen/android-libs.jar, gen/aars/*/res, R.java, resources.ap_
