#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR to
# target/aars/{main,test}/<groupId>.<artifactId>-<version>.aar (main = compile+runtime scope).
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#     target/classes (main scope) or target/test-classes (test scope);
#  2. aapt2 compile + link: app res + every AAR's res -> one resource APK (with manifest and
#     assets) and R.java for com.evberix.dashdog plus every library package (--extra-packages);
#     the app's ids keep the values in src/build/R.java (--stable-ids); BuildConfig is written too;
#  3. writes com/android/tools/test_config.properties for Robolectric's binary resources mode.
set -euo pipefail
BASEDIR=${1:-$(pwd)}
ANDROID_ALL=${2:?path of the android-all jar (compile android.jar)}
cd "$BASEDIR"
T=target
AAPT2=${AAPT2:-aapt2}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.evberix.dashdog

mkdir -p $T/classes $T/test-classes $T/aapt2/flat $T/generated-sources/r $T/generated-test-resources/robolectric/com/android/tools

# 0. explode each .aar into target/aars/<scope>/<name>/
for a in $T/aars/*/*.aar; do
  [ -e "$a" ] || continue
  d=${a%.aar}
  [ "$d/AndroidManifest.xml" -nt "$a" ] || { rm -rf "$d"; unzip -qo "$a" -d "$d" -x 'jni/*'; touch "$d/AndroidManifest.xml"; }
done
aar_dirs() { find "$1" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml -printf '%h\n' 2>/dev/null | sort; }

# 1. classes
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for d in $(aar_dirs $T/aars/$scope); do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
    done
  done
done

# 2. resources
pkgs=()
rargs=()
for d in $(aar_dirs $T/aars/main) $(aar_dirs $T/aars/test); do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    name=$(basename "$d")
    [ -f $T/aapt2/flat/$name.zip ] || $AAPT2 compile --dir "$d/res" -o $T/aapt2/flat/$name.zip
    rargs+=(-R $T/aapt2/flat/$name.zip)
  fi
done
$AAPT2 compile --dir src/main/res -o $T/aapt2/flat/app.zip

# 2b. Debian's framework-res.apk is API 29; AARs reference newer framework attrs (core: android:lStar).
#     aapt2 10 can't read android-all's API-35 resources.arsc, so link a stub "android" package (id 0x01)
#     that declares just the missing attrs with their real ids (taken from android-all's android.R$attr)
#     and pass it as a second -I. aapt2 merges both into package 0x01.
$AAPT2 dump resources "$FRAMEWORK_RES" 2>/dev/null | sed -n 's/.*resource 0x[0-9a-f]* attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > $T/aapt2/fw-attrs.txt
grep -rhoE '(android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+")' $T/aars/*/*/res src/main/res src/main/AndroidManifest.xml 2>/dev/null \
  | sed -E 's/name="android:([A-Za-z0-9_]+)"/\1/; s/android:([A-Za-z0-9_]+)=/\1/' | sort -u > $T/aapt2/used-attrs.txt
missing=$(comm -13 $T/aapt2/fw-attrs.txt $T/aapt2/used-attrs.txt)
includes=(-I "$FRAMEWORK_RES")
if [ -n "$missing" ]; then
  mkdir -p $T/aapt2/fwstub/res/values
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' > $T/aapt2/android-R-attr.txt
  { echo '<resources>'
    for a in $missing; do
      id=$(sed -n "s/.* int $a = \(-\?[0-9]*\);/\1/p" $T/aapt2/android-R-attr.txt)
      [ -n "$id" ] || { echo "framework attr $a not in android-all" >&2; exit 1; }
      printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$a" "$a" "$id"
    done
    echo '</resources>'; } > $T/aapt2/fwstub/res/values/attrs.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/aapt2/fwstub/AndroidManifest.xml
  $AAPT2 compile --dir $T/aapt2/fwstub/res -o $T/aapt2/fwstub.zip
  $AAPT2 link -x --manifest $T/aapt2/fwstub/AndroidManifest.xml -o $T/aapt2/fwstub.apk $T/aapt2/fwstub.zip
  includes+=(-I $T/aapt2/fwstub.apk)
fi
# 2c. ids kept from src/build/R.java (styles are named with dots in resources, underscores in R)
awk -v pkg=$APP_PKG '/static final class/ {t=$5} /static int/ {n=$4; if (t=="style") gsub("_",".",n); sub(";","",$6); print pkg ":" t "/" n " = " $6}' src/build/R.java > $T/aapt2/stable-ids.txt
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
$AAPT2 link "${includes[@]}" \
  --manifest src/main/AndroidManifest.xml \
  --min-sdk-version 26 --target-sdk-version 35 \
  -A src/main/assets --stable-ids $T/aapt2/stable-ids.txt \
  --auto-add-overlay "${rargs[@]}" -R $T/aapt2/flat/app.zip \
  --java $T/generated-sources/r --extra-packages "$extra" \
  --output-text-symbols $T/aapt2/R.txt \
  -o $T/aapt2/resources.ap_

mkdir -p $T/generated-sources/r/com/evberix/dashdog
printf 'package com.evberix.dashdog;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = true;\n    public static final String APPLICATION_ID = "%s";\n    public static final String VERSION_NAME = "1.0.0";\n}\n' $APP_PKG > $T/generated-sources/r/com/evberix/dashdog/BuildConfig.java

# 3. Robolectric build-system API config (keys read by org.robolectric.internal.DefaultManifestFactory)
cat > $T/generated-test-resources/robolectric/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$BASEDIR/$T/aapt2/resources.ap_
android_custom_package=$APP_PKG
PROPS
