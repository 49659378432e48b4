#!/usr/bin/env bash
# Android part of the Maven build (initialize phase): explodes the AARs that
# maven-dependency-plugin copied, puts their classes on the class path, links the
# resources with aapt2 into R classes and a resource apk for Robolectric, gathers the
# sources that are built, and builds the JNI library.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME_DIR="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/res-flat $T/generated-sources/r $T/native

explode() { # $1: folder of copied AARs, $2: class output
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"
      done
      touch "$dir/.done"
    fi
  done
}
explode $T/aars/main $T/classes
explode $T/aars/test $T/test-classes

# Resources: every library's res, then the app's.
packages=()
libs=()
for dir in $T/aar/*/; do
  name=$(basename "$dir")
  [ -e "$T/aars/main/$name-aar" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -e "$T/res-flat/$name.zip" ]; then
      aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
    fi
    libs+=(-R "$T/res-flat/$name.zip")
  fi
done
rm -f $T/res-flat/app.zip
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --java $T/generated-sources/r --extra-packages "$extra" \
  $( [ -d src/main/assets ] && echo -A src/main/assets) "${libs[@]}" -R $T/res-flat/app.zip

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=jp.co.telvezo.smartfield
PROPS

# The sources that are built: the app's and the replacements in stubs/.
rm -rf $T/src-main; mkdir -p $T/src-main
cp -r src/main/java/. $T/src-main/
cp -r stubs/java/. $T/src-main/ 2>/dev/null || true

# The server stand-in's TLS key and certificate for 127.0.0.1; the tests' JVM trusts the same
# file as its trust store (surefire's javax.net.ssl.trustStore).
if [ ! -e $T/standin-tls.p12 ]; then
  "$JAVA_HOME_DIR/bin/keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore $T/standin-tls.p12 \
    -storepass standin -keypass standin
fi

# JNI library loaded by util.FileUtils.
if [ -d src/main/cpp ]; then
  gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
    -o $T/native/libwrite-hash-lib.so src/main/cpp/*.c
fi
