#!/usr/bin/env bash
# Android part of the build, run by Maven (antrun) in generate-sources:
# unpacks the AARs (classes into target/classes, res for aapt2), links the app's resources
# with Debian's aapt2 against framework-res.apk into target/resources.ap_ (the committed
# com.cytalia.via.R and androidx.cardview.R are the R classes compiled), writes Robolectric's
# test_config.properties, and builds the native engine stand-in with gcc.
set -euo pipefail
T=target
APP=002_com/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res-flat" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

packages=()
flats=()
for aar in "$T"/aars/*.aar "$T"/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  case "$aar" in *aars-test/*) out="$T/test-classes";; *) out="$T/classes";; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # core's android:lStar is API 31; framework-res.apk is API 29
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/android:lStar/d' {} +
    aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
    flats+=("$T/res-flat/$name.zip")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
  fi
done

# the icon font that custom_icon_font_file_name names: a copy of Debian's DejaVu Sans (fonts-dejavu-core)
mkdir -p "$APP/assets"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$APP/assets/via_icon_font.ttf"

aapt2 compile --dir "$APP/res" -o "$T/res-flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest "$APP/AndroidManifest.xml" -A "$APP/assets" \
  --auto-add-overlay --extra-packages "$extra" --java "$T/generated-sources/r" \
  "${flats[@]}" -R "$T/res-flat/app.zip"
# the committed R classes stand for these two
rm -f "$T/generated-sources/r/com/cytalia/via/R.java" "$T/generated-sources/r/androidx/cardview/R.java"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/$APP/AndroidManifest.xml
android_merged_assets=$root/$APP/assets
android_custom_package=com.cytalia.via
PROPS

# native VPN engine stand-in: its keys become a header, then gcc builds target/native/libviaengine.so
ENGINE=stubs/engine
mkdir -p "$T/native"
if [ ! -f "${JAVA_HOME:-}/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
sed -n 's/^\(key[01]\)=\([0-9a-fA-F]*\)$/#define ENGINE_\U\1\E "\2"/p' "$ENGINE/keys.properties" > "$T/native/engine_keys.h"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$T/native" \
  -o "$T/native/libviaengine.so" "$ENGINE"/*.c -lpthread

# the controller stand-in's certificate (made once, as the stand-in would at its first start), and
# its DER, which the engine stand-in checks as the controller's certificate
if [ ! -f "$T/controller-standin.p12" ]; then
  "$JAVA_HOME/bin/keytool" -genkeypair -alias controller -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=127.0.0.1, OU=Controller stand-in" -ext san=ip:127.0.0.1 -storetype PKCS12 \
    -keystore "$T/controller-standin.p12" -storepass standin -keypass standin
fi
"$JAVA_HOME/bin/keytool" -exportcert -alias controller -keystore "$T/controller-standin.p12" \
  -storepass standin -file "$T/native/controller.der"
